/* Stand-in for the host platform's API: raised before a form opens; its source is the show parameter. */
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }
}
