package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Cost updates: the update bill (cad_costupdatenew) moves the costs of a source cost type into a
 * target one through a confirmation bill (cad_costupdateestablished). Per-user switches are kept in
 * cad_userdatarecord (`user`, `audittoconfirm`, `autoendperiodcal`).
 */
public class CostUpdateHelper {
    /** The user under which the switch "automatic period-end calculation before update" is kept for everyone. */
    public static final long AUTOENDCAL_USERID = 0L;
    /** Permission item "update" of the update forms. */
    private static final String UPDATE_PERM_ITEM = "4730fc9f000004ae";

    public static boolean isAutoEndPeriodCalPage() {
        return userSwitch(AUTOENDCAL_USERID, "autoendperiodcal");
    }

    public static boolean isAuditToUpdateConfirmPage() {
        return userSwitch(RequestContext.get().getCurrUserId(), "audittoconfirm");
    }

    private static boolean userSwitch(long userId, String field) {
        DynamicObject row = QueryServiceHelper.queryOne("cad_userdatarecord", field,
                new QFilter[]{new QFilter("user", "=", userId)});
        return row != null && row.getBoolean(field);
    }

    public static boolean hasUpdatePerm(String entity) {
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "sca", entity,
                UPDATE_PERM_ITEM);
    }

    /**
     * Key columns (cad_keycol) the bill updates, "1", and those its change reaches through the cost
     * BOMs (cad_costbom) that use them, "2". A full update takes every key column with audited costs
     * in the source cost type.
     */
    public static Map<Long, String> getRelatedKeyCols(DynamicObject updateBill) {
        Map<Long, String> keyCols = new LinkedHashMap<>();
        Set<Long> materials = new LinkedHashSet<>();
        if (updateBill.getBoolean("isallupdate")) {
            QFilter filter = new QFilter("costtype", "=", updateBill.getLong("srccosttype.id"))
                    .and(new QFilter("status", "=", "C"));
            for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "keycolid,material", new QFilter[]{filter})) {
                keyCols.put(row.getLong("keycolid"), "1");
                materials.add(row.getLong("material"));
            }
        } else {
            for (DynamicObject entry : updateBill.getDynamicObjectCollection("entryentity")) {
                if (entry.getDynamicObject("material") != null) {
                    materials.add(entry.getLong("material.id"));
                } else if (entry.getDynamicObject("matgrp") != null) {
                    DynamicObjectCollection groups = new DynamicObjectCollection();
                    groups.add(entry.getDynamicObject("matgrp"));
                    materials.addAll(MaterialGroupHelper.getClassifiedMaterialId(groups, false,
                            updateBill.getDynamicObject("matgrpstd")));
                }
            }
            putKeyCols(keyCols, materials, "1");
        }
        Set<Long> children = materials;
        while (!children.isEmpty()) {
            Set<Long> parents = new LinkedHashSet<>();
            QFilter filter = new QFilter("entry.entrymaterial", "in", children);
            for (DynamicObject bom : QueryServiceHelper.query("cad_costbom", "material", new QFilter[]{filter})) {
                if (materials.add(bom.getLong("material"))) {
                    parents.add(bom.getLong("material"));
                }
            }
            putKeyCols(keyCols, parents, "2");
            children = parents;
        }
        return keyCols;
    }

    private static void putKeyCols(Map<Long, String> keyCols, Set<Long> materials, String srcType) {
        for (DynamicObject row : QueryServiceHelper.query("cad_keycol", "id", new QFilter[]{new QFilter("material", "in", materials)})) {
            keyCols.putIfAbsent(row.getLong("id"), srcType);
        }
    }

    public static boolean isUpdateByPeriod(Long costTypeId) {
        return "true".equals(getIsUpdateByPeriod(costTypeId));
    }

    /**
     * "true" when every cost account using the cost type updates costs by accounting period
     * (cal_bd_costaccount `updatebyperiod`), "false" when none does (or none uses it), else a
     * message.
     */
    public static String getIsUpdateByPeriod(Long costTypeId) {
        Set<Long> accountIds = CostTypeHelper.getCostAcctIdSetFromCostType(Collections.singleton(costTypeId));
        Set<Boolean> ways = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "updatebyperiod",
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            ways.add(account.getBoolean("updatebyperiod"));
        }
        if (ways.size() > 1) {
            return ResManager.loadKDString("使用该成本类型的成本账簿更新方式不一致，请检查。", "CostUpdateHelper_0",
                    "macc-cad-common");
        }
        return String.valueOf(ways.contains(Boolean.TRUE));
    }

    /** Whether the org's cost account updates costs by accounting period. */
    public static Boolean isUpdateByPeriod(Long orgId, Long costAccountId) {
        return QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[]{new QFilter("id", "=", costAccountId),
                new QFilter("calorg", "=", orgId), new QFilter("updatebyperiod", "=", Boolean.TRUE)});
    }

    /** Periods an update may take effect in for the org's cost account: its current period and later ones. */
    public static List<Long> getPeriodIds(Long orgId, Long costAccountId) {
        DynamicObject current = PeriodHelper.getCurrentPeriod(costAccountId);
        List<Long> ids = new ArrayList<>();
        if (current == null) {
            return ids;
        }
        QFilter filter = new QFilter("periodtype", "=", current.get("periodtype"));
        filter.and(new QFilter("isadjustperiod", "=", Boolean.FALSE));
        QFilter later = new QFilter("periodyear", ">", current.getInt("periodyear"));
        later.or(new QFilter("periodyear", "=", current.getInt("periodyear"))
                .and(new QFilter("periodnumber", ">=", current.getInt("periodnumber"))));
        for (DynamicObject row : QueryServiceHelper.query("bd_period", "id", new QFilter[]{filter, later},
                "periodyear,periodnumber")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Periods an update of the target cost type may take effect in: those open to every cost account using it. */
    public static List<Long> getPeriodIds(Long targetCostTypeId) {
        List<Long> ids = null;
        for (Long accountId : CostTypeHelper.getCostAcctIdSetFromCostType(Collections.singleton(targetCostTypeId))) {
            List<Long> periods = getPeriodIds(null, accountId);
            if (ids == null) {
                ids = periods;
            } else {
                ids.retainAll(periods);
            }
        }
        return ids == null ? new ArrayList<>() : ids;
    }

    /** Whether the target cost type allows full updates (cad_costtype `isallupdate`). */
    public static Boolean getIsAllUpdate(Long targetCostTypeId) {
        return QueryServiceHelper.exists("cad_costtype", new QFilter[]{new QFilter("id", "=", targetCostTypeId),
                new QFilter("isallupdate", "=", Boolean.TRUE)});
    }

    /** The values of the field, joined with "、", of the rows (ids) of the entity that carry a track number. */
    public static String isUpdateByKeyCol(String entity, List<Long> ids, String field) {
        QFilter filter = new QFilter("id", "in", ids).and(new QFilter("tracknumber", ">", 0L));
        List<String> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, new QFilter[]{filter})) {
            values.add(row.getString(field));
        }
        return String.join("、", values);
    }

    /** Opens the update wizard (cad_updatewizard) for the update bill in a new tab, with the params. */
    public static void showUpdateWizard(IFormView view, Map<String, Object> params, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_updatewizard");
        parameter.setCustomParams(params);
        parameter.setCustomParam("costupdateid", pk);
        parameter.setParentPageId(view.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** The report of an update's results: cad_<key> opened for the update bill; null for an unknown key. */
    public static ReportShowParameter getReportShowParameter(String reportKey, Long updateBillId) {
        if (!"costinforpt".equals(reportKey) && !"storageinforpt".equals(reportKey)
                && !"productinforpt".equals(reportKey)) {
            return null;
        }
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("cad_" + reportKey);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("costupdateid", updateBillId);
        ReportQueryParam query = new ReportQueryParam();
        query.getFilter().addFilterItem("costupdateid", updateBillId);
        parameter.setQueryParam(query);
        return parameter;
    }

    /**
     * Whether the confirmation bill has more rows than one update may take: the maximum is the
     * value of "cad_costupdate_maxrows" in t_im_invdbparam (no such row: no maximum).
     */
    public static boolean isEnabledUpdate(Long establishedId) {
        Long max = DB.query(DBRoute.of("scm"), "select fvalue from t_im_invdbparam where fkey = ?",
                new Object[]{"cad_costupdate_maxrows"}, rs -> rs.next() ? rs.getLong(1) : null);
        if (max == null) {
            return false;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(establishedId, "cad_costupdateestablished");
        return bill != null && bill.getDynamicObjectCollection("costupdateentry").size() > max;
    }
}
