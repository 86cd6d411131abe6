/* Stand-in for the host platform's API: what a list reads its rows with; a plug-in may put its own in place. */
package kd.bos.mvc.list;

public class ListDataProvider {
    /** Whether "select all" hands over only the rows' primary keys. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }
}
