/* Stand-in for the host platform's API: the tree part of a tree list (the tree beside the rows); a plug-in may put its own in place. */
package kd.bos.list;

public class TreeListView {
}
