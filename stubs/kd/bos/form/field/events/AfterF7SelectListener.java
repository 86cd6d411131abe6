/* Stand-in for the host platform's API: listens for the rows picked in a lookup (F7). */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
