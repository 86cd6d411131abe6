/* Stand-in for the host platform's API: a countdown control; starting and pausing it is printed. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public List<CountDownListener> getCountDownListeners() {
        return listeners;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The platform's control runs the countdown on the client form; this stub only prints the
     * control's key and the duration it was given.
     */
    public void start() {
        Host.print("countdown " + getKey() + " " + duration);
    }

    public void pause() {
        Host.print("countdown " + getKey() + " paused");
    }
}
