/* Stand-in for the host platform's API: a control of a form, known by its key. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

/**
 * Holds a control's key, its form view and the click listeners added to it, in the order they were
 * added.
 */
public class Control {
    private String key;
    private IFormView view;
    private final java.util.List<kd.bos.form.control.events.ClickListener> clickListeners = new java.util.ArrayList<>();

    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        clickListeners.add(listener);
    }

    public java.util.List<kd.bos.form.control.events.ClickListener> getClickListeners() {
        return clickListeners;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
