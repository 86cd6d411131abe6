/* Stand-in for the host platform's API: a button of a form. */
package kd.bos.form.control;

public class Button extends Control {
}
