/* Stand-in for the host platform's API: listens for the end of a countdown control. */
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    default void onCountDownEnd(CountDownEvent evt) {
    }
}
