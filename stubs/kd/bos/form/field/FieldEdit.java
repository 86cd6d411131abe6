/* Stand-in for the host platform's API: the edit control of a field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        host.Host.print("mustinput " + getKey() + " = " + mustInput);
    }

    /** Enables the field on one entry row (the key argument is unused). */
    public void setEnable(String key, boolean enabled, int row) {
        getView().setEnable(enabled, row, getKey());
    }

    /** Shows or hides the field (the key argument is unused). */
    public void setVisible(String key, boolean visible) {
        getView().setVisible(visible, getKey());
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        host.Host.print("caption " + getKey() + " = " + caption);
    }
}
