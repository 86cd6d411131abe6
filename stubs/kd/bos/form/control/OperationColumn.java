/* Stand-in for the host platform's API: a column of operation links in an entry grid. */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
