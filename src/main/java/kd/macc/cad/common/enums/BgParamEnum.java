package kd.macc.cad.common.enums;

/**
 * Keys of the background parameters (cad_bgparam).
 */
public enum BgParamEnum {
    /** "1" shows the production-org columns even for an org without multi-factory. */
    IS_SHOW_MANUORG("isShowManuorg");

    private final String key;

    BgParamEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
