package kd.macc.cad.business.settle.model;

import java.util.List;
import java.util.Map;

/**
 * Free key/value parameters of a settle step (rows of key, value, remark), kept as JSON, and
 * whether rows may be added.
 */
public class SettleCommonJson {
    private List<Map<String, String>> entryEntityList;
    private Boolean add;

    public List<Map<String, String>> getEntryEntityList() {
        return entryEntityList;
    }

    public void setEntryEntityList(List<Map<String, String>> entryEntityList) {
        this.entryEntityList = entryEntityList;
    }

    public Boolean getAdd() {
        return add;
    }

    public void setAdd(Boolean add) {
        this.add = add;
    }
}
