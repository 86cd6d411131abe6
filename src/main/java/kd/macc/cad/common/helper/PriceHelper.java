package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Price lists (cad_purprices, cad_resourcerate, cad_resourceout, cad_outsourceprice): records of a
 * cost type with the same dimensions form a series, each valid from `effectdate` to `expdate`.
 */
public class PriceHelper {

    /** The fields that tell the series of a price list apart. */
    private static List<String> dimensions(String entity) {
        if ("cad_resourcerate".equals(entity)) {
            return Arrays.asList("workcenter", "resource");
        }
        if ("cad_resourceout".equals(entity)) {
            return Arrays.asList("material", "auxpty", "resource");
        }
        return Arrays.asList("material", "auxpty", "lot", "configuredcode", "tracknumber", "project");
    }

    /** The effective date is open only when other records of the bill's series exist: a first price holds from the start. */
    public static void effectDateEnable(IFormView view, IDataModel model, String entity) {
        DynamicObject bill = model.getDataEntity();
        QFilter filter = new QFilter("costtype", "=", bill.getLong("costtype.id"))
                .and(new QFilter("id", "!=", bill.getPkValue()));
        for (String field : dimensions(entity)) {
            Object value = bill.get(field);
            filter.and(new QFilter(field, "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        }
        view.setEnable(QueryServiceHelper.exists(entity, new QFilter[]{filter}), "priceeffectdate");
    }

    /** Shows the dimension fields the cost type keeps prices by (cad_costtype `useconfig`, `useproject`, `uselot`). */
    public static void setVisibleField(long costTypeId, IFormView view) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "useconfig,useproject,uselot",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
        view.setVisible(costType != null && costType.getBoolean("useconfig"), "configuredcode", "tracknumber");
        view.setVisible(costType != null && costType.getBoolean("useproject"), "project");
        view.setVisible(costType != null && costType.getBoolean("uselot"), "lot");
    }

    /** Only prices not yet expired. */
    public static void filterExpDate(List<QFilter> filters) {
        filters.add(new QFilter("expdate", ">", new Date()));
    }

    /** The validity columns are shown for simulated cost types only: actual ones take their prices by period. */
    public static void hideDate(String costTypeId, BeforeCreateListColumnsArgs args) {
        boolean show = costTypeId == null || costTypeId.isEmpty() || !QueryServiceHelper.exists("cad_costtype", new QFilter[]{
                new QFilter("id", "=", Long.valueOf(costTypeId)),
                new QFilter("type", "=", CostTypePtyEnum.CALCULATING.getValue())});
        for (IListColumn column : args.getListColumns()) {
            if ("effectdate".equals(column.getListFieldKey()) || "expdate".equals(column.getListFieldKey())) {
                column.setVisible(show ? 1 : 0);
            }
        }
    }

    /** Open-ended validity shows empty: default effective and expiry dates are blanked in the list's cells. */
    public static void updateDate(BillList billList, String costTypeId, String entity) {
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if (costTypeId == null || rows == null || rows.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getPrimaryKeyValue()));
        Map<Object, DynamicObject> dates = new java.util.HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,effectdate,expdate",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            dates.put(row.getLong("id"), row);
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = dates.get(((Number) rows.get(i).getPrimaryKeyValue()).longValue());
            if (row != null && DateUtils.getDefaultEffectDate().equals(row.getDate("effectdate"))) {
                billList.setCellFieldValue("effectdate", i, null);
            }
            if (row != null && DateUtils.getDeFaultExpDate().equals(row.getDate("expdate"))) {
                billList.setCellFieldValue("expdate", i, null);
            }
        }
    }

    /** Whether the operation may run on the selected prices: a cost type that is not actual, and a selection. */
    public static boolean checkOperation(BeforeDoOperationEventArgs e, IFormView view, String entity, String costTypeId,
                                         String opKey) {
        String message = null;
        if (costTypeId == null || costTypeId.isEmpty()) {
            message = ResManager.loadKDString("当前用户没有可使用的成本类型。", "PriceHelper_0", "macc-cad-common");
        } else if (QueryServiceHelper.exists("cad_costtype", new QFilter[]{new QFilter("id", "=", Long.valueOf(costTypeId)),
                new QFilter("type", "=", CostTypePtyEnum.CALCULATING.getValue())})) {
            message = ResManager.loadKDString("核算成本属性的成本类型不支持该操作。", "PriceHelper_1", "macc-cad-common");
        } else if (e.getListSelectedData().isEmpty()) {
            message = ResManager.loadKDString("请选择要执行的数据。", "PriceHelper_2", "macc-cad-common");
        }
        if (message != null) {
            e.setCancel(true);
            view.showTipNotification(message);
        }
        return message == null;
    }

    public static List<Object> getSelectIds(BeforeDoOperationEventArgs e) {
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : e.getListSelectedData()) {
            ids.add(row.getPrimaryKeyValue());
        }
        return new ArrayList<>(ids);
    }

    /** Production orgs (function "04") of the orgs using the cost type, or of the org that created it. */
    public static List<Long> getProdOrg(long createOrgId, long costTypeId, String appId) {
        List<Long> orgIds = CostTypeHelper.getOrgByCostType(costTypeId);
        if (orgIds.isEmpty()) {
            orgIds.add(createOrgId);
        }
        Set<Long> prodOrgs = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            prodOrgs.addAll(OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, false));
        }
        return new ArrayList<>(prodOrgs);
    }

    /** The route entity the cost type takes its routes from (cad_costtype `srcroute`), by default cad_router. */
    public static String getPriceRouteEntity(long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "srcroute",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
        String route = costType == null ? null : costType.getString("srcroute");
        return route == null || route.isEmpty() ? "cad_router" : route;
    }
}
