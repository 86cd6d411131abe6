package kd.macc.cad.common.output;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of an allocation run: messages of bills that failed verification, and the overall
 * status (an AllocResultEnum result). JSON-serialisable.
 */
public class MfgAllocResult {
    private List<String> verifyMsgs = new ArrayList<>();
    private String allocStatus;

    public List<String> getVerifyMsgs() {
        return verifyMsgs;
    }

    public void setVerifyMsgs(List<String> verifyMsgs) {
        this.verifyMsgs = verifyMsgs;
    }

    public String getAllocStatus() {
        return allocStatus;
    }

    public void setAllocStatus(String allocStatus) {
        this.allocStatus = allocStatus;
    }
}
