package kd.macc.cad.common.enums;

/**
 * Keys of the background parameters (cad_bgparam).
 */
public enum BgParamEnum {
    /** "1" shows the production-org columns even for an org without multi-factory. */
    IS_SHOW_MANUORG("isShowManuorg"),
    /** "true" when materials are allocated directly (aca_matalloc) instead of collected (aca_matusecollect). */
    DIRECT_MAT_ALLOC("directMatAlloc"),
    /** "true" when the root org's preset collection configuration plans may be copied. */
    COPY_ROOT_SCHEME("copyRootScheme");

    private final String key;

    BgParamEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
