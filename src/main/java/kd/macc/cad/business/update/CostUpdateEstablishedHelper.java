package kd.macc.cad.business.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;

/**
 * The steps of a cost update around its confirmation bill (cad_costupdateestablished).
 */
public class CostUpdateEstablishedHelper {

    /**
     * The legality check of an update (its source cost type must exist): every key column to
     * update (all with costs in the source cost type for a full update) needs an audited cost of
     * the source cost type at the effect time. The result is a row (`checkitem`, `result` "1"
     * passed / "2" failed, `detail`) of the task record, whose status becomes 1 or 2; the progress
     * (100) goes to the listener, or to the page cache of the param's page.
     */
    public static void doCheck(UpdateParam param, IntConsumer progress) {
        if (!QueryServiceHelper.exists("cad_costtype", param.getSrcCostTypeId())) {
            throw new KDBizException(ResManager.loadKDString("源成本类型不存在。", "CostUpdateEstablishedHelper_3", "macc-cad-business"));
        }
        Date at = param.getEffectTime() == 0L ? TimeServiceHelper.now() : new Date(param.getEffectTime());
        QFilter costs = new QFilter("costtype", "=", param.getSrcCostTypeId()).and(new QFilter("status", "=", "C"));
        Set<Long> keyCols = new HashSet<>();
        if (Boolean.TRUE.equals(param.getIsAllUpdate())) {
            QueryServiceHelper.query("cad_matcostinfo", "keycolid", new QFilter[]{costs})
                    .forEach(r -> keyCols.add(r.getLong("keycolid")));
        } else if (param.getKeyColIds() != null) {
            keyCols.addAll(param.getKeyColIds());
        }
        costs.and(new QFilter("effectdate", "<=", at)).and(new QFilter("expdate", ">", at));
        Set<Long> missing = new HashSet<>(keyCols);
        QueryServiceHelper.query("cad_matcostinfo", "keycolid", new QFilter[]{costs, new QFilter("keycolid", "in", keyCols)})
                .forEach(r -> missing.remove(r.getLong("keycolid")));
        DynamicObject task = BusinessDataServiceHelper.loadSingle(param.getTaskId(), "cad_calctaskrecord");
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("检查任务不存在。", "CostUpdateEstablishedHelper_0", "macc-cad-business"));
        }
        DynamicObject row = task.getDynamicObjectCollection("entryentity").addNew();
        row.set("checkitem", ResManager.loadKDString("源成本类型物料成本", "CostUpdateEstablishedHelper_1", "macc-cad-business"));
        row.set("result", missing.isEmpty() ? "1" : "2");
        row.set("detail", missing.isEmpty() ? "" : String.format(ResManager.loadKDString("以下计算维度在源成本类型中没有生效的物料成本：%s",
                "CostUpdateEstablishedHelper_2", "macc-cad-business"), missing));
        SaveServiceHelper.save(new DynamicObject[]{task});
        TaskServiceHelper.updateProgress(param.getSrcCostTypeId(), param.getTaskId(), 100, missing.isEmpty() ? 1 : 2);
        if (progress != null) {
            progress.accept(100);
        } else {
            new PageCache(param.getPageId()).put("progress", "100");
        }
    }

    /**
     * Runs the period-end (WIP) cost calculation of the standard cost app for the initialised cost
     * accounts of the update's target cost type, in their current periods (async: on a worker
     * thread). Each calculation's check result id goes to the shared cache under
     * "org&costaccount&period"; a failure's text under that key + "_calOpErrMsg".
     */
    public static void doWipCalc(Long updateBillId, Boolean async) {
        if (!Boolean.TRUE.equals(async)) {
            wipCalc(updateBillId);
            return;
        }
        RequestContext rc = RequestContext.get();
        ThreadHelper.execute(() -> {
            RequestContext.copyAndSet(rc);
            wipCalc(updateBillId);
        }, TaskType.CAD_COSTUPDATE_PROCESS);
    }

    private static void wipCalc(Long updateBillId) {
        DynamicObject bill = QueryServiceHelper.queryOne("cad_costupdatenew", "targetcosttype",
                new QFilter[]{new QFilter("id", "=", updateBillId)});
        if (bill == null) {
            return;
        }
        Set<Long> accounts = CostTypeHelper.getCostAcctIdSetFromCostType(
                Collections.singleton(bill.getLong("targetcosttype")));
        QFilter started = new QFilter("entryentity.costaccount", "in", accounts).and(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        for (DynamicObject start : QueryServiceHelper.query("sca_startstdcost", "org,entryentity.costaccount costaccount",
                new QFilter[]{started})) {
            QFilter ctrl = new QFilter("org", "=", start.getLong("org")).and(new QFilter("entry.costaccount", "=", start.getLong("costaccount")));
            DynamicObject period = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{ctrl});
            if (period == null) {
                continue;
            }
            String key = start.getLong("org") + "&" + start.getLong("costaccount") + "&" + period.getLong("currentperiod");
            try {
                Object checkResultId = DispatchServiceHelper.invokeBizService("macc", "sca", "WipCostCalcService", "calculate",
                        start.getLong("org"), start.getLong("costaccount"), period.getLong("currentperiod"));
                cache.put(key, checkResultId == null ? null : String.valueOf(checkResultId));
                cache.remove(key + "_calOpErrMsg");
            } catch (RuntimeException e) {
                cache.remove(key);
                cache.put(key + "_calOpErrMsg", e.getMessage());
            }
        }
    }

    /** Links the update bill to its confirmation bill (0: none). */
    public static void updateId(Long updateBillId, Long establishedId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(updateBillId, "cad_costupdatenew");
        if (bill != null) {
            bill.set("updatebillid", establishedId);
            SaveServiceHelper.update(new DynamicObject[]{bill});
        }
    }

    /** Rolls up, per cost type, the materials of the purchase price rows as purchased parts. */
    public static void doCalcByPurPrices(String entity, List<?> ids) {
        Map<Long, StandCostCalcParam> params = new LinkedHashMap<>();
        for (DynamicObject price : BusinessDataServiceHelper.load(entity, "costtype,material,keycol",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            StandCostCalcParam param = params.computeIfAbsent(price.getLong("costtype.id"), id -> {
                StandCostCalcParam p = new StandCostCalcParam();
                p.setCalcDate(TimeServiceHelper.now());
                p.setTaskId(DBServiceHelper.genGlobalLongId());
                p.setCostTypeId(String.valueOf(id));
                p.setPriceprecision(price.getInt("costtype.currency.priceprecision"));
                p.setScopetype(1);
                p.setMaterials(new ArrayList<>());
                return p;
            });
            Material material = new Material();
            material.setMaterialId(price.getLong("material.id"));
            material.setKeycol(price.getString("keycol"));
            material.setPurPrice(Boolean.TRUE);
            param.getMaterials().add(material);
        }
        for (StandCostCalcParam param : params.values()) {
            new StandCostCalculateService().calculate(param);
        }
    }

    /**
     * Fills a new confirmation bill from the update bill: number, cost types, currency, period, and
     * the material cost rows; storage and production cost rows too when the target is a
     * calculating cost type (type "0").
     */
    public static void initEstablishedBill(DynamicObject updateBill, DynamicObject establishedBill) {
        String number = CodeRuleServiceHelper.getNumber("cad_costupdateestablished", establishedBill, null);
        establishedBill.set("billno", number == null ? "CBGXE-" + System.currentTimeMillis() : number);
        establishedBill.set("srccosttype", updateBill.get("srccosttype"));
        establishedBill.set("currency", updateBill.get("srccosttype.currency"));
        establishedBill.set("targetcosttype", updateBill.get("targetcosttype"));
        establishedBill.set("effectperiod", updateBill.get("period"));
        new MaterialCostProcessor().genCostInfo(updateBill, establishedBill, CostUpdateHelper.getRelatedKeyCols(updateBill));
        if (updateBill.getLong("targetcosttype.type") == 0L) {
            new StorCostProcessor().genStorageCostInfo(updateBill, establishedBill);
            new ProdCostProcessor().genProCostInfo(updateBill, establishedBill);
        }
    }

    /** (track-number update, config-number update): whether rows of the bill carry track numbers / configured codes. */
    public static Tuple<Boolean, Boolean> getUpdateWay(Long updateBillId) {
        QFilter bill = new QFilter("id", "=", updateBillId);
        return new Tuple<>(QueryServiceHelper.exists("cad_costupdatenew", new QFilter[]{bill, new QFilter("entryentity.tracknumber", ">", 0L)}),
                QueryServiceHelper.exists("cad_costupdatenew", new QFilter[]{bill, new QFilter("entryentity.configuredcode", ">", 0L)}));
    }

    /** Copies the outsource prices (ids) of the key columns into the update's target cost type from the effect time. */
    public static void copyOutSourcePrice(DynamicObject updateBill, Set<?> ids, Set<Long> keyColIds, Date effectTime) {
        copyPrices("cad_outsourceprice", updateBill, new QFilter("keycolid", "in", keyColIds), ids, effectTime, "keycolid");
    }

    /** Copies the resource rates (ids) into the update's target cost type from the effect time. */
    public static void copyResourceRate(DynamicObject updateBill, Date effectTime, Set<Long> ids) {
        copyPrices("cad_resourcerate", updateBill, null, ids, effectTime, "workcenter", "resource");
    }

    /** Copies the outsourced resource prices (ids) into the update's target cost type from the effect time. */
    public static void copyResourceOut(DynamicObject updateBill, Date effectTime, Set<Long> ids) {
        copyPrices("cad_resourceout", updateBill, null, ids, effectTime, "material", "auxpty", "resource");
    }

    /**
     * Copies price rows into the target cost type of the update bill: the target's rows of the same
     * key that are valid at the effect time end there, and copies of the rows take effect then.
     * No row to copy is an error.
     */
    private static void copyPrices(String entity, DynamicObject updateBill, QFilter filter, Set<?> ids, Date effectTime,
                                   String... keyFields) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", ids), filter});
        Object[] pks = new Object[found.length];
        for (int i = 0; i < found.length; i++) {
            pks[i] = found[i].getPkValue();
        }
        DynamicObject[] rows = pks.length == 0 ? found
                : BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
        if (rows.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有可复制到目标成本类型的%s数据。",
                    "CostUpdateEstablishedHelper_4", "macc-cad-business"), entity));
        }
        Object target = updateBill.get("targetcosttype");
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject row : rows) {
            QFilter same = new QFilter("costtype", "=", updateBill.getLong("targetcosttype.id"))
                    .and(new QFilter("effectdate", "<=", effectTime)).and(new QFilter("expdate", ">", effectTime));
            for (String key : keyFields) {
                same.and(new QFilter(key, "=", row.get(key)));
            }
            for (DynamicObject old : BusinessDataServiceHelper.load(entity, "expdate", new QFilter[]{same})) {
                old.set("expdate", effectTime);
                changed.add(old);
            }
            row.set("id", 0L);
            row.getDynamicObjectCollection("entryentity").forEach(r -> r.set("id", 0L));
            row.set("costtype", target);
            row.set("effectdate", effectTime);
            changed.add(row);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
