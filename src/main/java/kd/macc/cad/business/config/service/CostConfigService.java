package kd.macc.cad.business.config.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Collection configurations (cad_costcollectconfig) as the cost bills they fill see them: a cost
 * bill record names the configuration it was collected by in its field collconfig.
 */
public class CostConfigService {
    private static final String CONFIG = "cad_costcollectconfig";
    private static final String PLAN_ENTRY = "configinfoentity";
    /** Page cache key of the configurations of plan rows deleted before the plan is saved. */
    private static final String DELETED_KEY = "deletedConfigIds";

    /** Whether a record of the cost bill was collected by one of the configurations. */
    public static boolean configBillIsRef(String costBillId, Set<Long> configIds) {
        return QueryServiceHelper.exists(costBillId, new QFilter[]{new QFilter("collconfig", "in", configIds)});
    }

    /** A copy of the configuration for the org: a new, not preset record with its rows; its id. */
    public static Long copyConfigBill(long orgId, long configId) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(configId, CONFIG);
        DynamicObject copy = (DynamicObject) OrmUtils.clone(source, true, true);
        copy.set("org", orgId);
        copy.set("preset", false);
        SaveServiceHelper.save(new DynamicObject[]{copy});
        return copy.getLong("id");
    }

    /**
     * Marks the configuration of the plan's current row as deleted; it is deleted for good when the
     * plan is saved (realDeleteEntry).
     */
    public static void deleteEntry(IDataModel model, IFormView view, BeforeDoOperationEventArgs e) {
        int row = model.getEntryCurrentRowIndex(PLAN_ENTRY);
        if (row < 0) {
            return;
        }
        DynamicObject config = model.getEntryEntity(PLAN_ENTRY).get(row).getDynamicObject("costconfig");
        if (config == null) {
            return;
        }
        String costBill = model.getDataEntity().getString("costbill.id");
        if (costBill != null && !costBill.isEmpty()
                && configBillIsRef(costBill, Collections.singleton(config.getLong("id")))) {
            e.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("方案的成本归集配置已被成本单据引用，不能删除。",
                    "CostConfigService_0", "macc-cad-business"));
            return;
        }
        Set<Long> ids = deletedConfigIds(view);
        ids.add(config.getLong("id"));
        view.getPageCache().put(DELETED_KEY, JSON.toJSONString(ids));
    }

    /** Deletes the configurations marked by deleteEntry. */
    public static void realDeleteEntry(IFormView view) {
        Set<Long> ids = deletedConfigIds(view);
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(CONFIG, new QFilter[]{new QFilter("id", "in", ids)});
        }
        view.getPageCache().remove(DELETED_KEY);
    }

    /**
     * Deletes the configurations the org's plans hold; plans of other orgs keep theirs. Cancels the
     * operation when a configuration has collected cost bill records.
     */
    public static void delCostConfigByPlanBillIds(BeforeDoOperationEventArgs e, long orgId, Set<Long> planIds, IFormView view) {
        QFilter filter = new QFilter("id", "in", planIds).and(new QFilter("org", "=", orgId));
        Set<Long> configIds = new HashSet<>();
        Set<String> costBills = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costconfigplan",
                "costbill,configinfoentity.costconfig costconfig", new QFilter[]{filter})) {
            if (row.getLong("costconfig") != 0L) {
                configIds.add(row.getLong("costconfig"));
                costBills.add(row.getString("costbill"));
            }
        }
        if (configIds.isEmpty()) {
            return;
        }
        for (String costBill : costBills) {
            if (configBillIsRef(costBill, configIds)) {
                e.setCancel(true);
                view.showTipNotification(ResManager.loadKDString("方案的成本归集配置已被成本单据引用，不能删除。",
                        "CostConfigService_0", "macc-cad-business"));
                return;
            }
        }
        DeleteServiceHelper.delete(CONFIG, new QFilter[]{new QFilter("id", "in", configIds)});
    }

    private static Set<Long> deletedConfigIds(IFormView view) {
        String cached = view.getPageCache().get(DELETED_KEY);
        Set<Long> ids = new HashSet<>();
        if (cached != null) {
            JSON.parseArray(cached, Long.class).forEach(ids::add);
        }
        return ids;
    }
}
