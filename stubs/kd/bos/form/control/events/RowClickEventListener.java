/* Stand-in for the host platform's API: listens for clicks on entry rows. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
