/* Stand-in for the host platform's API: a collapsible panel; changes are printed. */
package kd.bos.form.container;

import host.Host;
import kd.bos.form.control.Control;

public class AdvContainer extends Control {
    public void setCollapse(boolean collapse) {
        Host.print("collapse " + getKey() + " = " + collapse);
    }

    public void setCollapseable(boolean collapseable) {
        Host.print("collapseable " + getKey() + " = " + collapseable);
    }
}
