/* Stand-in for the host platform's API: the edit control of a multi-select reference field. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
