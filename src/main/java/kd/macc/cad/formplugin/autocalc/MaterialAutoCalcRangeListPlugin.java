/*
 * Backs the list of automatic material-calculation ranges. The chosen production organization is
 * kept in the page cache under "manuorg" so that the import and calculation toolbar actions can
 * use it. filterContainerInit fills the organization filter with the organizations the user is
 * permitted to see and takes the first one as the default. filterContainerSearchClick replaces
 * that value on each search. beforeItemClick stops a calculation when the selection holds more
 * than 1000 configured materials. itemClick checks the organization and permissions, then either
 * opens the import form or calls the remote calculation service, and closedCallBack reports the
 * import result and refreshes the list.
 */
package kd.macc.cad.formplugin.autocalc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料自动卷算范围列表界面插件.
 */
public class MaterialAutoCalcRangeListPlugin extends AbstractListPlugin {

    private static final Log LOG = LogFactory.getLog(MaterialAutoCalcRangeListPlugin.class);
    private static final String MANUORG_ORG_ID = "manuorg.id";
    private static final String MANUORG_ORG_NAME = "manuorg.name";
    private static final String MANUORG = "manuorg";
    private static final int QUERY_MATERIAL_BATCH_SIZE = 1;
    private static final int CONFIG_SELF_CONTROL = 2;
    // 外购属性
    private static final String ATTR_PUR_MAT ="10040";


    private static final String CHECK_SELF_CONTROL_SWITCH = "checkSelfControlSwitch";
    private static final String CHECK_SELF_CONTROL_SWITCH_OPEN = "1";
    /**
     * 工具栏按钮Id，卷算
     */
    private static final String ITEM_CALCULATION = "calculation";
    /**
     * Toolbar key for import, matched in itemClick; pressing it opens the cad_autorange form for
     * the cached organization.
     */
    private static final String ITEM_IMPORT = "import";
    // 标准成本卷算界面“开启卷算”权限项id
    private static final String ITEM_CALC_ID = "4730fc9f000025ae";

    @Override
    public void registerListener(EventObject e) {
        // Listening on the "toolbarap" toolbar is what makes beforeItemClick and itemClick fire
        // for its buttons.
        super.registerListener(e);
        //添加工具栏点击事件监听
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The organization id is cached as a string; a cleared filter stores "" so that later
        // emptiness checks treat it as not selected.
        Object filterValue = args.getFilterValue(MANUORG_ORG_ID);
        if (filterValue != null) {
            getPageCache().put(MANUORG, String.valueOf(filterValue));
        } else {
            getPageCache().put(MANUORG, "");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Runs before itemClick; cancelling the event here stops the calculation branch there from
        // running at all.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        //卷算按钮：校验所选配置件数量
        switch (evt.getItemKey()) {
            case ITEM_CALCULATION:
                List<Long> idList = new ArrayList<>();
                rows.forEach(item -> {
                    idList.add((Long) item.getPrimaryKeyValue());
                });
                // Only selected rows flagged as configured materials count, so 1200 selected rows
                // with 1001 flagged are rejected, while exactly 1000 flagged rows pass.
                int size = queryMaterialConfigMatSize(idList);
                if (size > 1000) {
                    this.getView().showErrorNotification(ResManager.loadKDString("配置件数量不能超过1000。", "MaterialAutoCalcRangeListPlugin_0", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        switch (evt.getItemKey()) {
            case ITEM_IMPORT:
                // 此处要先判断当前选择的生产组织，如果没值，提示错误，有值可以打开” cad_autorange“界面
                // 前端传入entity和manuorg,打开 cad_autorange 物料卷算范围 单据界面
                if (CadEmptyUtils.isEmpty(getView().getPageCache().get(MANUORG))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择生产组织，然后点击“导入”。",
                            "MaterialAutoCalcRangeListPlugin_1", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // Requires the named permission item on the range entity; without it no form opens
                // and no loading is shown.
                boolean hasPermImport = this.checkPerm("cad_autocalcmatrange", "47156aff000000ac");
                if(!hasPermImport){
                    this.getView().showErrorNotification(ResManager.loadKDString("无“自动卷算物料范围”的“新增”权限，请联系管理员。",
                            "MaterialAutoCalcRangeListPlugin_2", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("cad_autorange");
                fsp.setCaption(ResManager.loadKDString("物料卷算范围",
                        "MaterialAutoCalcRangeListPlugin_3", "macc-cad-formplugin", new Object[0]));
                fsp.setCustomParam("entity", "cad_autorange");
                // Passes the cached organization id string to the child form as it stands, not
                // parsed to a number.
                fsp.setCustomParam("manuorg", getPageCache().get(MANUORG));
                // The action id given here must match the case label in closedCallBack, or the
                // loading overlay is never hidden and the list is not refreshed.
                fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "importAutoCalcRangeCallBack"));
                fsp.getOpenStyle().setShowType(ShowType.Floating);
                // 显示loading。
                this.getView().showLoading(new LocaleString());
                this.getView().showForm(fsp);
                break;
            case ITEM_CALCULATION:
                if (CadEmptyUtils.isEmpty(rows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要卷算的数据。", "MaterialAutoCalcRangeListPlugin_4", "macc-cad-formplugin", new Object[0]));
                    return;
                }

                // The string check comes first so that parseLong runs only on a non-empty cached
                // value.
                if (CadEmptyUtils.isEmpty(getPageCache().get(MANUORG)) || CadEmptyUtils.isEmpty(Long.valueOf(Long.parseLong(getPageCache().get(MANUORG))))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“生产组织”。", "MaterialAutoCalcRangeListPlugin_5", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                //标准成本卷算 按钮
                boolean hasPerm = this.checkPerm("cad_stdcalcnew", "4730fc9f000025ae");
                if(!hasPerm){
                    this.getView().showErrorNotification(ResManager.loadKDString("无“标准成本卷算界面”的“开启卷算”权限，请联系管理员。",
                            "MaterialAutoCalcRangeListPlugin_6", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                List<Long> idList = new ArrayList<>();
                rows.forEach(item -> {
                    idList.add((Long) item.getPrimaryKeyValue());
                });
                // 显示loading。
                this.getView().showLoading(new LocaleString());
                // Blocking remote call; the loading overlay is hidden after it returns, and the
                // reported count comes from the service, not from the number of rows selected.
                int success = this.calculation(idList, Long.parseLong(getPageCache().get(MANUORG)));
                // 隐藏loading。
                this.getView().hideLoading();
                this.getView().showTipNotification(String.format(ResManager.loadKDString("卷算成功%1$s条数据。",
                        "MaterialAutoCalcRangeListPlugin_7", "macc-cad-formplugin", new Object[0]), success));
                // 界面刷新
                billList.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Counts the matching ids by walking the returned DataSet row by row, and closes it on every
     * path. A null or empty result gives 0.
     */
    public int queryMaterialConfigMatSize(List<Long> idList) {
        QFilter qFilter = new QFilter("id", "in", idList);
        qFilter.and(new QFilter("configmat", "=", true));
        DataSet dataSetDb = QueryServiceHelper.queryDataSet(MaterialAutoCalcRangeListPlugin.class.getName(),
                "cad_autocalcmatrange", "id", qFilter.toArray(), null);
        if (dataSetDb == null || dataSetDb.isEmpty()) {
            if (dataSetDb != null) {
                dataSetDb.close();
            }
            return 0;
        }
        int size = 0;
        // The row itself is unused; the loop only tallies rows, because the DataSet is consumed by
        // iteration.
        for (Row row : dataSetDb) {
            size++;
        }
        dataSetDb.close();
        return size;
    }

    /**
     * 物料卷算
     *
     * @param idList 所选卷算范围单据id集合
     * @return 卷算成功的记录数量
     */
    private int calculation(List<Long> idList, Long produceOrgId) {
        // 返回成功卷算的记录数
        int successCount = (Integer) DispatchServiceHelper.invokeBizService(
                "macc", "sca", "MaterialRangeCalcService",
                "doMaterialRangeCalculate", new Object[]{idList, produceOrgId});
        return successCount;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        BillList billList = this.getControl("billlistap");
        // 返回界面进行导入后的更新
        switch (e.getActionId()) {
            // Matches the action id set on the import form's CloseCallBack in itemClick.
            case "importAutoCalcRangeCallBack":
                // 隐藏loading。
                this.getView().hideLoading();
                @SuppressWarnings("unchecked")
                HashMap<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
                // With no returned map the overlay is already hidden, but no message is shown and
                // the list is not refreshed.
                if (returnData == null) {
                    return;
                }
                // "total" is expected as an Integer in the child form's return map; the cast fails
                // on any other type.
                Integer total = (Integer) returnData.get("total");
                LOG.info("manual import calculation  material total={}", total);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("成功导入数据%1$s条。",
                        "MaterialAutoCalcRangeListPlugin_8", "macc-cad-formplugin", new Object[0]), total));
                // 界面刷新
                billList.refresh();
                break;
            default:
                break;
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 更新生产组织
        updateProOrgComboItem(args);
    }

    /**
     * Entity name of the list's model, passed to the organization lookup so that the permitted
     * organizations are resolved against this entity.
     */
    protected String getBillEntityId() {
        return ((IListView) getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * Clears whatever items the filter already had, then uses the page-cached list for the current
     * organization or fetches and caches a fresh one. The first item becomes both the filter
     * default and the cached "manuorg" value.
     */
    private void updateProOrgComboItem(FilterContainerInitArgs args) {

        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn(MANUORG_ORG_NAME);
        if (filterColumn == null) {
            return;
        }
        List<ComboItem> oldComboItems = filterColumn.getComboItems();
        oldComboItems.clear();
        long orgId = RequestContext.get().getOrgId();
        // The key includes the current organization, so cached items from another organization are
        // never reused.
        String cacheKey = "combo_item_manuorg-" + orgId;
        List<ComboItem> newComboItems = getCacheComboItems(cacheKey);
        if (CadEmptyUtils.isEmpty(newComboItems)) {
            newComboItems = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, getBillEntityId(), getView().getFormShowParameter().getAppId());
            setCacheComboItems(cacheKey, newComboItems);
        }

        if (CadEmptyUtils.isEmpty(newComboItems)) {
            return;
        }
        filterColumn.setComboItems(newComboItems);
        // For items with values "101" and "102", "101" is selected by default and cached, so the
        // toolbar actions work before any search is made.
        String manuOrg = newComboItems.get(0).getValue();
        if (StringUtils.isNotEmpty(manuOrg)) {
            getPageCache().put(MANUORG, manuOrg);
            filterColumn.setDefaultValue(manuOrg);
        } else {
            getPageCache().put(MANUORG, "");
            filterColumn.setDefaultValue("");
        }
    }
    
    /**
     * 验证功能权限
     *
     * @param entityNum 操作实体标识
     * @param itemId    菜单项
     * @return 是否有功能权限
     */
    private boolean checkPerm(String entityNum, String itemId) {
        // Checks the specific permission item for the current user within this form's app id.
        String appId = getView().getFormShowParameter().getAppId();
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.getOrCreate().getCurrUserId(),
                appId, entityNum, itemId);
    }

    private void setCacheComboItems(String key, List<ComboItem> newComboItems) {
        // Stored as JSON because the page cache holds strings; getCacheComboItems rebuilds
        // ComboItem objects from it.
        getPageCache().put(key, SerializationUtils.toJsonString(newComboItems));
    }

    /**
     * Returns an empty list when nothing is cached or the JSON parses to an empty list, which
     * makes the caller fetch from the service again.
     */
    private List<ComboItem> getCacheComboItems(String key) {
        String cache = getPageCache().get(key);
        if (StringUtils.isEmpty(cache)) {
            return new ArrayList<>();
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = SerializationUtils.fromJsonString(cache, List.class);
        if (CadEmptyUtils.isEmpty(list)) {
            return new ArrayList<>();
        }
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (Map<String, Object> map : list) {
            ComboItem item = new ComboItem();
            @SuppressWarnings("unchecked")
            Map<String, String> captionMap = (Map<String, String>) map.get("caption");
            //LocaleString格式 "caption":{"zh_TW":"组织_05","zh_CN":"组织_05","zh_HK":"组织_05","zh_SM":"组织_05","en":"组织_05"}
            item.setCaption(new LocaleString((String) (captionMap.values().toArray())[0]));
            item.setValue((String) map.get("value"));
            comboItems.add(item);
        }
        return comboItems;
    }
}
