/*
 * Carries an import's outcome to the form that started it: the import fills it through the
 * setters, and showNotificationSample turns it into a single success or error notification on the
 * given view.
 */
package kd.macc.cad.common.output;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;

/**
 * Outcome of an import: success flag and count, success texts ("Success"), failure texts by kind
 * ("Error", "False", "confirm"), detail errors, submit/audit tips and the id of the written log.
 * JSON-serialisable.
 */
public class ExecuteResult {
    private boolean success;
    private int successQty;
    /**
     * Keyed by kind; only the "Success" entry is ever shown, and a missing one shows an empty
     * text.
     */
    private Map<String, String> successInfo = new LinkedHashMap<>();
    /**
     * Linked map, so the failure texts show in the order they were put.
     */
    private Map<String, String> falseInfo = new LinkedHashMap<>();
    /**
     * A linked set, so a repeated detail error shows once, in first-seen order.
     */
    private Set<String> errorInfo = new LinkedHashSet<>();
    private String submitTip;
    private String aduitTip;
    private Long reportId;
    private String periodName;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getSuccessQty() {
        return successQty;
    }

    public void setSuccessQty(int successQty) {
        this.successQty = successQty;
    }

    public Map<String, String> getSuccessInfo() {
        return successInfo;
    }

    public void setSuccessInfo(Map<String, String> successInfo) {
        this.successInfo = successInfo;
    }

    public Map<String, String> getFalseInfo() {
        return falseInfo;
    }

    public void setFalseInfo(Map<String, String> falseInfo) {
        this.falseInfo = falseInfo;
    }

    public Set<String> getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(Set<String> errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getSubmitTip() {
        return submitTip;
    }

    public void setSubmitTip(String submitTip) {
        this.submitTip = submitTip;
    }

    public String getAduitTip() {
        return aduitTip;
    }

    public void setAduitTip(String aduitTip) {
        this.aduitTip = aduitTip;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    /** A success shows the "Success" text; a failure shows its failure texts and detail errors. */
    public void showNotificationSample(IFormView view) {
        // The flag alone decides: on success, any failure texts or errors present are not shown.
        if (success) {
            view.showSuccessNotification(successInfo.getOrDefault("Success", ""));
            return;
        }
        // Failure texts come first, then detail errors, each on its own line; e.g. falseInfo
        // {"Error": "A"} and errorInfo {"B"} show "A\r\nB". With both empty, the error
        // notification has an empty text.
        List<String> texts = new ArrayList<>(falseInfo.values());
        texts.addAll(errorInfo);
        view.showErrorNotification(String.join("\r\n", texts));
    }
}
