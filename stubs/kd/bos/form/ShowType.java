/* Stand-in for the host platform's API: ways to show a form. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, InContainer, Floating, NonModal, InCurrentForm
}
