package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

/**
 * Cost object rules (cad_costobjectrule) of accounting orgs and cost centers.
 */
public class CostObjectHelper {

    public static boolean isExistCostObjectRule(long orgId) {
        return QueryServiceHelper.exists("cad_costobjectrule", new QFilter[]{new QFilter("accountorg", "=", orgId)});
    }

    /**
     * The calculation method (biztype) of the enabled rule of the org and cost center; cost center 0
     * means the org-level rule (no cost center). Empty when there is none.
     */
    public static String getCostCalMethod(long orgId, long costCenterId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(costCenterId == 0L ? QFilter.isNull("costcenter") : new QFilter("costcenter", "=", costCenterId));
        DynamicObject rule = QueryServiceHelper.queryOne("cad_costobjectrule", "biztype", new QFilter[]{filter});
        return rule == null ? "" : rule.getString("biztype");
    }

    /** The calculation methods offered in the app: service work and projects in eca, production ones elsewhere; custom in all. */
    public static List<ComboItem> getCalMthodComboItem(String appId) {
        CostObjectEnum[] methods = "eca".equals(appId)
                ? new CostObjectEnum[]{CostObjectEnum.BIZTYPE_SW, CostObjectEnum.BIZTYPE_SP, CostObjectEnum.BIZTYPE_CU}
                : new CostObjectEnum[]{CostObjectEnum.BIZTYPE_RO, CostObjectEnum.BIZTYPE_SO, CostObjectEnum.BIZTYPE_PZ,
                        CostObjectEnum.BIZTYPE_FL, CostObjectEnum.BIZTYPE_CU};
        List<ComboItem> items = new ArrayList<>();
        for (CostObjectEnum method : methods) {
            items.add(new ComboItem(new LocaleString(method.getName()), method.getValue()));
        }
        return items;
    }

    /**
     * The audited, enabled rule of the cost center (accountorg, costcenter), else the org-level rule
     * (no cost center); null when neither exists.
     */
    public static DynamicObject getRuleBy(Object orgId, Object costCenterId) {
        QFilter filter = new QFilter("accountorg", "=", Long.valueOf(String.valueOf(orgId)));
        filter.and(new QFilter("enable", "=", "1")).and(new QFilter("status", "=", "C"));
        String fields = "id,biztype,rule,sotype,objruleass,objrulenameass,rulenumberext,rulenameext,costcalcdimension";
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("cad_costobjectrule", fields, new QFilter[]{filter,
                new QFilter("costcenter", "=", Long.valueOf(String.valueOf(costCenterId)))});
        return rule != null ? rule : BusinessDataServiceHelper.loadSingle("cad_costobjectrule", fields,
                new QFilter[]{filter, QFilter.isNull("costcenter")});
    }

    /** The rule of each cost center that has one, by cost center id (as text). */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, List<Long> costCenterIds) {
        Map<String, DynamicObject> rules = new LinkedHashMap<>();
        for (Long costCenterId : costCenterIds) {
            DynamicObject rule = getRuleBy(orgId, costCenterId);
            if (rule != null) {
                rules.put(String.valueOf(costCenterId), rule);
            }
        }
        return rules;
    }

    /** The cost-calculation dimensions of the rules. */
    public static Set<Long> getCalDimensionIds(Long orgId, List<Long> costCenterIds, Map<String, DynamicObject> rules) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject rule : rules.values()) {
            if (!CadEmptyUtils.isEmpty(rule.getLong("costcalcdimension.id"))) {
                ids.add(rule.getLong("costcalcdimension.id"));
            }
        }
        return ids;
    }

    /** The source work-order entries (probill) of the cost objects, split by their outsource flag. */
    public static Map<Boolean, Set<Long>> getProbillEntryIds(Object[] costObjectIds) {
        Map<Boolean, Set<Long>> entryIds = new HashMap<>(2);
        QFilter filter = new QFilter("id", "in", costObjectIds).and(new QFilter("probill", ">", 0L));
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "probill,isoutsource", new QFilter[]{filter})) {
            entryIds.computeIfAbsent(row.getBoolean("isoutsource"), k -> new HashSet<>()).add(row.getLong("probill"));
        }
        return entryIds;
    }

    /** Opens the work orders of the entries: outsourced ones (true) in om_mftorder, others in pom_mftorder. */
    public static void uplook(IFormView view, Map<Boolean, Set<Long>> entryIds) {
        if (entryIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("No source bill found.", "CostObjectHelper_0",
                    "macc-cad-common"));
            return;
        }
        entryIds.forEach((outsource, ids) -> uplookBySource(view, ids, outsource ? "om_mftorder" : "pom_mftorder"));
    }

    /** Opens the bills of the source entity that hold the entry ids (treeentryentity). */
    public static void uplookBySource(IFormView view, Set<Long> entryIds, String srcEntity) {
        List<Object> billIds = new ArrayList<>();
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        for (DynamicObject bill : QueryServiceHelper.query(srcEntity, "id", new QFilter[]{filter})) {
            billIds.add(bill.get("id"));
        }
        if (billIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("No source bill found.", "CostObjectHelper_0",
                    "macc-cad-common"));
            return;
        }
        SrcBillShowerUtils.showSearchUpBillOrList(view, srcEntity, billIds, null);
    }

    /**
     * Whether each material has an auxiliary property that affects price (auxptyentry.isaffectprice);
     * materials kept per org (useorg) count only for that org.
     */
    public static Map<Long, Boolean> getAssistAffectPriceMatMap(Collection<Long> materialIds, Long orgId) {
        Map<Long, Boolean> affects = new HashMap<>();
        QFilter filter = new QFilter("id", "in", materialIds);
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filter.and(new QFilter("useorg", "=", orgId).or(QFilter.isNull("useorg")));
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,auxptyentry.isaffectprice affect",
                new QFilter[]{filter})) {
            affects.merge(row.getLong("id"), row.getBoolean("affect"), Boolean::logicalOr);
        }
        return affects;
    }

    /**
     * Number and name of a cost object of the custom method: the cost center's number and name,
     * then per key of the rule's extension (",k1,k2,") the object's value of that field (a
     * reference gives its number, and its name for the name); CR_CPBM and CR_GGXH give the
     * material's number and model.
     */
    public static String[] getCostObjectName(DynamicObject costObject, String ruleNumberExt) {
        StringBuilder number = new StringBuilder(costObject.getString("costcenter.number"));
        StringBuilder name = new StringBuilder(costObject.getString("costcenter.name"));
        for (String key : String.valueOf(ruleNumberExt).split(",")) {
            String field = CostObjectEnum.CODE_RULE_CPBM.getValue().equals(key) ? "material"
                    : CostObjectEnum.CODE_RULE_GGXH.getValue().equals(key) ? "material.modelnum" : key;
            Object value = key.isEmpty() || "null".equals(key) ? null : costObject.get(field);
            if (CadEmptyUtils.isEmpty(value)) {
                continue;
            }
            boolean ref = value instanceof DynamicObject;
            number.append('-').append(ref ? ((DynamicObject) value).getString("number") : String.valueOf(value));
            name.append('-').append(ref ? ((DynamicObject) value).getString("name") : String.valueOf(value));
        }
        return new String[]{number.toString(), name.toString()};
    }
}
