/* Stand-in for the host platform's API: a label; its text is printed when set. */
package kd.bos.form.control;

import host.Host;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Host.print("label " + getKey() + " = " + text);
    }
}
