/* Stand-in for the host platform's API: a countdown control reached its end. */
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public CountDownEvent(Object source) {
        super(source);
    }
}
