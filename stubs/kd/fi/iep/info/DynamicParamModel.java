/* Stand-in for the intelligent-accounting module's API (kd.fi.iep): the parameter template of one operation of a business (app, business, operation). */
package kd.fi.iep.info;

import java.util.ArrayList;
import java.util.List;

public class DynamicParamModel {
    private String appId;
    private String business;
    private String oper;
    private final List<ParamEntry> params = new ArrayList<>();

    public static String getUniqueKey(String appId, String business, String oper) {
        return appId + "_" + business + "_" + oper + "_";
    }

    public String getUniqueKey() {
        return getUniqueKey(appId, business, oper);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public List<ParamEntry> getParams() {
        return params;
    }

    public void addParams(ParamEntry entry) {
        params.add(entry);
    }
}
