package app.about;

import b.s.d0;

public class AppFragment extends d0 {
}
