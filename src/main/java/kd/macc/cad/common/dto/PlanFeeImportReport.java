package kd.macc.cad.common.dto;

import java.util.Date;

/**
 * Header of one run of the import of plan fee collection bills: who ran it and when, its id, its
 * number (the prefix of the bills it makes), the org and the app.
 */
public class PlanFeeImportReport {
    private long creator;
    private Date createTime;
    private long id;
    private String billNo;
    private Long orgId;
    private String appNum;

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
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

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }
}
