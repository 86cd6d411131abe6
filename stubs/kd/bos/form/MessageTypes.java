/* Stand-in for the host platform's API: kinds of message boxes. */
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
