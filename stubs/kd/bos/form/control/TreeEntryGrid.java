/* Stand-in for the host platform's API: the grid of a tree entry (rows under parents by `pid`). */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
