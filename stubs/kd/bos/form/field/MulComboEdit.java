/* Stand-in for the host platform's API: the edit control of a multi-select combo field. */
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
