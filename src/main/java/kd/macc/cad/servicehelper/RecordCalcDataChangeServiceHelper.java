package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Change records (cad_calcdatachange: `entity`, `dataid`, `opkey`, `user`, `createtime`) that tell
 * the next cost calculation which data changed.
 */
public class RecordCalcDataChangeServiceHelper {

    /** Records a change of each record; the number of records written. */
    public static int recordCalcChangedData(String entity, List<Object> pks, String opKey) {
        List<DynamicObject> rows = new ArrayList<>(pks.size());
        Date now = new Date();
        for (Object pk : pks) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cad_calcdatachange");
            row.set("entity", entity);
            row.set("dataid", pk);
            row.set("opkey", opKey);
            row.set("user", RequestContext.get().getCurrUserId());
            row.set("createtime", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows.size();
    }
}
