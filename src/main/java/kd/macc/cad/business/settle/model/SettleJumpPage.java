package kd.macc.cad.business.settle.model;

import java.util.Map;

/**
 * A page a finished task links to: its caption, how it opens (list, bill, report, form), the
 * page and its parameters.
 */
public class SettleJumpPage {
    private String name;
    private String openType;
    private String sourcepage;
    private Map<String, Object> param;
    private boolean query;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getSourcepage() {
        return sourcepage;
    }

    public void setSourcepage(String sourcepage) {
        this.sourcepage = sourcepage;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public boolean isQuery() {
        return query;
    }

    public void setQuery(boolean query) {
        this.query = query;
    }
}
