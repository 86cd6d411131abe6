/*
 * Shared helpers for the price forms: they list the usable cost types as dropdown items, cancel
 * toolbar clicks on prices whose cost type is of the calculating kind or whose price rule is not a
 * manual one, and answer permission and cost-type questions by querying the cad_costtype entity.
 * Form plugins call them from their before-item-click handling. The cancel checks take the click
 * event, set it to cancelled and show a tip on the view. They keep no state between calls.
 */
package kd.macc.cad.formplugin.price;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PriceCommon {

    /**
     * Builds the combined filter: the helper's cost-type filter, enabled and status "C" records,
     * and the base-data control filter when the helper returns one. The result is ordered by type
     * descending.
     */
    public static DynamicObjectCollection getCostTypes(String appNum) {
        List<QFilter> qfilters = new ArrayList<>();

        qfilters.add(CostTypeHelper.getScaCostType());
        qfilters.add(new QFilter("enable", QCP.equals, true));
        qfilters.add(new QFilter("status", QCP.equals, "C"));
        // For "aca" only type "1" cost types are listed. For any other app, types "0" and "1" both
        // qualify.
        if ("aca".equals(appNum)) {
            qfilters.add(new QFilter("type", QCP.equals, "1"));
        } else {
            qfilters.add(new QFilter("type", QCP.in, new String[] { "0", "1" }));
        }
        QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
        if (baseDataFilter != null) {
            qfilters.add(baseDataFilter);
        }
        return QueryServiceHelper.query("cad_costtype",
                "number,name,id,type", qfilters.toArray(new QFilter[0]), "type desc");
    }

    /**
     * Returns an empty list when the query finds nothing. Rows are re-sorted by the helper before
     * the items are built.
     */
    public static List<ComboItem> getCostTypeComboItemList(String appNum) {
        List<ComboItem> items = new ArrayList<>();
        DynamicObjectCollection costTypes = getCostTypes(appNum);
        if (costTypes != null && costTypes.size() > 0) {
            CostTypeHelper.sortByType(costTypes);
            for (DynamicObject costType : costTypes) {
                // Under the "sca" app, the cost type with the ACA constant id is left out of the
                // dropdown.
                if ("sca".equals(appNum)
                    && CommonConstant.ACA_COST_TYPE_ID.equals(costType.getLong("id"))) {
                    continue;
                }
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(costType.getString("name")));
                // The item value is the cost type id as a string, so a selected value can be
                // passed straight to checkType or isSimulatedCostType.
                item.setValue(costType.getString("id"));
                // Skips an item already present, as judged by ComboItem equality.
                if (!items.contains(item)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * 检查成本类型是否是非核算属性的成本类型
     */
    public static void checkType(IFormView view, BeforeItemClickEvent evt, String costTypeId) {
        // Long.valueOf throws NumberFormatException on a null or non-numeric id. The overload
        // below checks for an empty id before this point.
        QFilter qfId = new QFilter("id", QCP.equals, Long.valueOf(costTypeId));
        DynamicObject costType =
            QueryServiceHelper.queryOne("cad_costtype", "type", new QFilter[] { qfId });
        // When no cost type has this id, the click goes ahead.
        if (costType != null && CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            evt.setCancel(true);
            view.showTipNotification(
                ResManager.loadKDString("只有成本类型属性为模拟成本，才允许手工新增。", "PriceCommon_0", "macc-cad-formplugin"));
        }
    }

    /**
     * The tip text is formatted into the messages, so each caller can name its own document.
     */
    public static void checkType(IFormView view, BeforeItemClickEvent evt, String costTypeId, String tip) {
        // An empty id is read as the user having no usable cost type. The click is cancelled
        // before any query runs.
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            evt.setCancel(true);
            view.showTipNotification(String.format(
                ResManager.loadKDString("当前用户没有可使用的成本类型。", "PriceCommon_4", "macc-cad-formplugin"), tip));
            return;
        }
        QFilter qfId = new QFilter("id", QCP.equals, Long.valueOf(costTypeId));
        DynamicObject costType =
            QueryServiceHelper.queryOne("cad_costtype", "type", new QFilter[] { qfId });
        if (costType != null && CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            evt.setCancel(true);
            view.showTipNotification(String.format(ResManager
                .loadKDString("核算成本属性的成本类型不支持手工编辑。请通过成本更新操作更新%s。", "PriceCommon_3", "macc-cad-formplugin"), tip));
            return;
        }

        // Only the copy operation goes on to the price-rule check. Every other operation that
        // reaches this point passes.
        if ("copy".equals(evt.getOperationKey())) {
            BillList billList = view.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Object[] primaryKeyValues = rows.getPrimaryKeyValues();
            qfId = new QFilter("id", QCP.in, primaryKeyValues);
            // The cast needs the view to be a list view. The entity name comes from the list
            // model, so the same code serves any price list.
            String entity = ((IListView)view).getListModel().getDataEntityType().getName();
            // Reads the price rule from one of the selected rows. If none is found, the copy is
            // allowed.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entity, "pricerule", new QFilter[] {qfId});
            if (dynamicObject == null) {
                return;
            }
            copyCheck(view, evt, dynamicObject.getLong("pricerule"));
        }

    }
    
    /**
     * A copy is allowed only when the rule is one of the four manual rule ids: purchase, self-made
     * resource, outsourced resource or outsourced price. Any other rule cancels the click.
     */
    public static void copyCheck(IFormView view, BeforeItemClickEvent evt, Long priceRule) {
        if (!(PriceRuleConstants.PUR_MANUALLY_ID).equals(priceRule)
            && !(PriceRuleConstants.SELFRES_MANUALLY_ID).equals(priceRule)
            && !(PriceRuleConstants.OUTRES_MANUALLY_ID).equals(priceRule)
            && !(PriceRuleConstants.OUTPRI_MANUALLY_ID).equals(priceRule)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("取价规则为非手工指定的价目表，不允许复制。", "PriceCommon_1", "macc-cad-formplugin"));
        }
    }

    public static boolean isSimulatedCostType(String costTypeId) {
        QFilter qfId = new QFilter("id", QCP.equals, Long.parseLong(costTypeId));
        QFilter qfType = new QFilter("type", QCP.equals, CostTypePtyEnum.SIMULATED.getValue());
        // 成本类型属性为模拟成本
        return QueryServiceHelper.exists("cad_costtype", new QFilter[] { qfId, qfType });
    }

    public static boolean isCalcCostType(String costTypeId) {
        // 成本类型属性为核算成本
        QFilter qfId = new QFilter("id", QCP.equals, Long.parseLong(costTypeId));
        QFilter qfType = new QFilter("type", QCP.equals, CostTypePtyEnum.CALCULATING.getValue());
        return QueryServiceHelper.exists("cad_costtype", new QFilter[] { qfId, qfType });
    }

    /**
     * 同步权限管控
     */
    public static void isSynCostPermission(IFormView view, BeforeItemClickEvent evt, Long userId, Long orgId,
        String entityName) {
        // A null result is taken as no restriction, so the click is left alone. An empty list
        // cancels it.
        List<Long> orgPermission = PermissionHelper.getUserPermOrgs(userId, entityName, "4730fc9f000031ae");
        if (orgPermission == null) {
            return;
        }
        if (orgPermission.size() == 0) {
            evt.setCancel(true);
            view.showErrorNotification(
                ResManager.loadKDString("您没有“同步”操作的功能权限，请联系管理员。", "PriceCommon_2", "macc-cad-formplugin"));
        }
    }

    /**
     * 判断用户是否拥有传入的功能权限
     */
    public static boolean isPermItemPermission(Long userId, String entityName, String permItem) {
        // Null means unrestricted and returns true. An empty org list returns false, and a
        // non-empty one returns true.
        List<Long> orgPermission = PermissionHelper.getUserPermOrgs(userId, entityName, permItem);
        if (orgPermission == null) {
            return true;
        }
        if (orgPermission.size() == 0) {
            return false;
        }
        return true;
    }

    public static String getCostTypeId(String entityName, Object pkId) {
        QFilter[] filters = new QFilter[] { new QFilter("id", QCP.equals, pkId) };
        // The cost type id is aliased as "id" so it can be read back by that name. The method
        // returns null when no record matches pkId.
        DynamicObject dy = QueryServiceHelper.queryOne(entityName, "costtype.id id", filters);
        return dy != null ? dy.getString("id") : null;
    }
}
