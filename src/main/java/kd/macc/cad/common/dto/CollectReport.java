package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * What one run of the collection engine did: the source rows read and the target objects made.
 */
public class CollectReport {
    private int sourceCount;
    private final List<Object> targetIds = new ArrayList<>();

    public int getSourceCount() {
        return sourceCount;
    }

    public void setSourceCount(int sourceCount) {
        this.sourceCount = sourceCount;
    }

    public List<Object> getTargetIds() {
        return targetIds;
    }
}
