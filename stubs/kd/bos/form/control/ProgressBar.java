/* Stand-in for the host platform's API: a progress bar; while started, the host ticks its listeners (runner step "progress"). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.form.control.events.ProgresssListener;

/**
 * Keeps its listeners and a started flag; start prints nothing, while stop and each setPercent
 * print one line.
 */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return listeners;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
        Host.print("stopped " + getKey());
    }

    public void setPercent(int percent) {
        setPercent(percent, null);
    }

    public void setPercent(int percent, String text) {
        Host.print("percent " + getKey() + " = " + percent + (text == null ? "" : " " + text));
    }
}
