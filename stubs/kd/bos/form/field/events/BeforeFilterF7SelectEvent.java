/* Stand-in for the host platform's API: raised before a lookup (F7) opens from a list's filter panel. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends BeforeF7SelectEvent {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source, fieldName, -1);
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
