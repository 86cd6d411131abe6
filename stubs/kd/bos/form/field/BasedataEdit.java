/* Stand-in for the host platform's API: the edit control of a reference (base data) field, with its lookup (F7) listeners. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<kd.bos.form.field.events.AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void setF7MultipleSelect(boolean multiple) {
        host.Host.print("multiselect " + getKey() + " = " + multiple);
    }

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<kd.bos.form.field.events.AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    /** Opens the field's lookup (F7) as a click on it does. */
    public void click() {
        host.Host.print("click " + getKey());
    }
}
