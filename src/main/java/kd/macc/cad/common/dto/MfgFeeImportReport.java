/*
 * Holds the header values of one import log as plain properties that are set and read without
 * checks.
 */
package kd.macc.cad.common.dto;

import java.util.Date;

/**
 * Header of the log (cad_mfgfee_report) written by an import of fee collection bills.
 */
public class MfgFeeImportReport {
    /**
     * The creator and id fields are primitive longs and read 0 until set, while orgId is a Long
     * and reads null.
     */
    private long creator;
    private Date createTime;
    private long id;
    private String billNo;
    private Long orgId;
    /**
     * The appNum and billNo fields stay null until they are set.
     */
    private String appNum;

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }
}
