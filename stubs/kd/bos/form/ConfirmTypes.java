/* Stand-in for the host platform's API: kinds of confirmation boxes. */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save
}
