/* Stand-in for the host platform's API: base data an org may use: records created by the org ("createorg") or shared with it ("useorg"). */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The same, as a condition on the property that holds the record's id. */
    public static QFilter getBaseDataProFilter(String entity, Long orgId, String idProperty) {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        host.Store.select(entity, new QFilter[]{getBaseDataFilter(entity, orgId)}).forEach(r -> ids.add(r.getPkValue()));
        return new QFilter(idProperty, "in", ids);
    }

    /** The base data the org may use that meets the filter, with the selected fields. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String fields) {
        return kd.bos.servicehelper.QueryServiceHelper.query(entity, fields, new QFilter[]{getBaseDataFilter(entity, orgId), filter});
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId));
    }

    /** Base data any of the orgs may use. */
    public static QFilter getBaseDataFilter(String entity, java.util.List<Long> orgIds, boolean withAll) {
        return new QFilter("createorg", "in", orgIds).or(new QFilter("useorg", "in", orgIds));
    }
}
