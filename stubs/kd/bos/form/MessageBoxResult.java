/* Stand-in for the host platform's API: the button a user pressed in a message box. */
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No;

    /** The button's code. */
    public int getValue() {
        return ordinal();
    }
}
