/* Stand-in for the host platform's API: the edit control of a date range, bound to a start and an end date field. */
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
