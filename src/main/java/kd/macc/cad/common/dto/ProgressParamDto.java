/*
 * Holds one progress state as plain properties, and only the close flag has a default.
 */
package kd.macc.cad.common.dto;

/**
 * The state of a background task as the progress dialog shows it: what runs, counts done of
 * total, and a success or error text once it ends. JSON-serialisable.
 */
public class ProgressParamDto {
    private String opContent;
    private String unit;
    /**
     * The total, complete and durationTimes fields are Integers and read null until set, so code
     * that unboxes them must check for null first.
     */
    private Integer total;
    private Integer complete;
    private Integer durationTimes;
    /**
     * Starts as FALSE, and its setter takes a primitive boolean, so through the accessors the flag
     * never reads null.
     */
    private Boolean colseFlag = Boolean.FALSE;
    private String success;
    /**
     * The success and error texts stay null until they are set.
     */
    private String error;

    public String getOpContent() {
        return opContent;
    }

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getComplete() {
        return complete;
    }

    public void setComplete(Integer complete) {
        this.complete = complete;
    }

    public Integer getDurationTimes() {
        return durationTimes;
    }

    public void setDurationTimes(Integer durationTimes) {
        this.durationTimes = durationTimes;
    }

    public Boolean getColseFlag() {
        return colseFlag;
    }

    public void setColseFlag(boolean colseFlag) {
        this.colseFlag = colseFlag;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
