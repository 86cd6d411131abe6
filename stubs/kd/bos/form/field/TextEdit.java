/* Stand-in for the host platform's API: the edit control of a text field. */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
