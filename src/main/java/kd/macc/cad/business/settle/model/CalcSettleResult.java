package kd.macc.cad.business.settle.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one task of a calculation run, kept as JSON on the task: its status, whether it
 * is confirmed, a remark, the pages it links to and a JSON remark tag (e.g. "taskRecordId").
 */
public class CalcSettleResult {
    private boolean confirm;
    private String status;
    private String remark;
    private String remarkTag;
    private List<SettleJumpPage> jumpPages = new ArrayList<>();

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemarkTag() {
        return remarkTag;
    }

    public void setRemarkTag(String remarkTag) {
        this.remarkTag = remarkTag;
    }

    public List<SettleJumpPage> getJumpPages() {
        return jumpPages;
    }

    public void setJumpPages(List<SettleJumpPage> jumpPages) {
        this.jumpPages = jumpPages;
    }
}
