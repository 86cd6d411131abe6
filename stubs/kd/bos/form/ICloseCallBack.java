/* Stand-in for the host platform's API: what hears that a form opened with a close callback has closed. */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}
