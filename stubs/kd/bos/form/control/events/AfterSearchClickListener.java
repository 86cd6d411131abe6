/* Stand-in for the host platform's API: listens for a search in a filter panel, after the host's own handling. */
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent e);
}
