package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Base data the orgs may use.
 */
public class MatBaseDataFilterHelper {

    /** Records of the entity that any of the orgs may use. */
    public static QFilter getOrgCtrlQfilter(List<Long> orgIds, String entity) {
        QFilter filter = new QFilter("id", "=", -1L);
        for (Long orgId : orgIds) {
            filter.or(BaseDataServiceHelper.getBaseDataFilter(entity, orgId));
        }
        return filter;
    }
}
