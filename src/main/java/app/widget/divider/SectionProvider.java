/*
 * Maps a list position to its section number and reports a count.
 */
package app.widget.divider;

public interface SectionProvider
{
    int getSection(int position);

    int getCount();
}
