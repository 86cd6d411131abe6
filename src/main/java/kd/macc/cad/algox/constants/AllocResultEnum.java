/*
 * Three overall outcomes of an allocation run, each carrying the lowercase text code that
 * getResult returns.
 */
package kd.macc.cad.algox.constants;

/**
 * Overall result of an allocation run.
 */
public enum AllocResultEnum {
    ALLSUCCESS("allsuccess"),
    PartSUCCESS("partsuccess"),
    Failure("failure");

    private final String result;

    AllocResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
