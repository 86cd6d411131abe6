/* Stand-in for the host platform's API: the filter panel of a list, with its after-search listeners (run by the runner's "search" step). */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;

public class FilterContainer extends Control {
    private final List<AfterSearchClickListener> afterSearchClickListeners = new ArrayList<>();

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        afterSearchClickListeners.add(listener);
    }

    public List<AfterSearchClickListener> getAfterSearchClickListeners() {
        return afterSearchClickListeners;
    }
}
