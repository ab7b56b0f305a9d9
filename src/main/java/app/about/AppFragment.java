/*
 * Declares an empty Fragment subclass with no behavior of its own.
 */
package app.about;

import androidx.fragment.app.Fragment;

public class AppFragment extends Fragment {
}
