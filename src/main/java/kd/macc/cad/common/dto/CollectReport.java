package kd.macc.cad.common.dto;

/**
 * What one run of the collection engine did: the source rows it read.
 */
public class CollectReport {
    private int sourceCount;

    public int getSourceCount() {
        return sourceCount;
    }

    public void setSourceCount(int sourceCount) {
        this.sourceCount = sourceCount;
    }
}
