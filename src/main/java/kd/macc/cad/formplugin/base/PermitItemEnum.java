package kd.macc.cad.formplugin.base;

/**
 * Permission items checked by the plug-ins.
 */
public enum PermitItemEnum {
    ITEM_NEW("perm_new"),
    ITEM_MODIFY("perm_modify");

    private final String key;

    PermitItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
