/* Stand-in for the host platform's API: listens for a lookup (F7) about to open on a field. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
