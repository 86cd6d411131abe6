/* Stand-in for the host platform's API: a conversion path between a source and a target entity. */
package kd.bos.entity.botp;

public class ConvertPath {
    private String sourceEntityNumber;
    private String sourceEntityName;
    private String targetEntityNumber;
    private String targetEntityName;
    private String bizAppId;
    private String sourceBizAppId;
    private String targetBizAppId;

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public void setSourceEntityName(String sourceEntityName) {
        this.sourceEntityName = sourceEntityName;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public void setTargetEntityName(String targetEntityName) {
        this.targetEntityName = targetEntityName;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public void setSourceBizAppId(String sourceBizAppId) {
        this.sourceBizAppId = sourceBizAppId;
    }

    public void setTargetBizAppId(String targetBizAppId) {
        this.targetBizAppId = targetBizAppId;
    }
}
