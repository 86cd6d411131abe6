/* Stand-in for the host platform's API: runs an operation on data objects, with the entity's operation plug-ins. */
package kd.bos.servicehelper.operation;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    /** Runs the operation on the stored records with these ids. */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operateKey, entity, kd.bos.servicehelper.BusinessDataServiceHelper.load(entity, "*",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", pks)}), option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] data,
                                                 OperateOption option) {
        return Operations.execute(operateKey, entity, data, option);
    }
}
