/* Stand-in for the host platform's API: the view class of an open form; the host's views are FormViews. */
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

public abstract class FormView implements IFormView {
}
