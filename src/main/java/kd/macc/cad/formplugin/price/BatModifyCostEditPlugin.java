package kd.macc.cad.formplugin.price;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.business.update.BatModifyCostUpdateService;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Serves as report form plugin, F7 listener and row-click listener at once; registerListener wires
 * all three roles to this one instance.
 */
public class BatModifyCostEditPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    private Log logger = LogFactory.getLog(BatModifyCostEditPlugin.class);

    /**
     * Caches used only by export, one per base-data type here and in the five fields below, keyed
     * by a row's number text. Each number maps to a stub object built from that number and its
     * name, so rows repeating a number share one object. They live as long as the plugin instance
     * and nothing in this class clears them, so a later export reuses stubs built by an earlier
     * one.
     */
    private Map<String, DynamicObject> storageorgunitCache = new HashMap<>(16);

    private Map<String, DynamicObject> materialCache = new HashMap<>(16);

    private Map<String, DynamicObject> configuredcodeCache = new HashMap<>(16);

    private Map<String, DynamicObject> tracknumberCache = new HashMap<>(16);

    private Map<String, DynamicObject> elementCache = new HashMap<>(16);

    private Map<String, DynamicObject> subelementCache = new HashMap<>(16);

    /**
     * Routes toolbar clicks, tree-grid row clicks and the F7 list opening of nine base-data fields
     * to this plugin; beforeF7Select can only filter a field that is registered here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("toolbarap", "barimport", "barsave", "advcontoolbarap");
        TreeEntryGrid entryGrid = this.getView().getControl("treeentryentity");
        entryGrid.addRowClickListener(this);

        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

        MulBasedataEdit storageOrg = this.getControl("storageorg");
        storageOrg.addBeforeF7SelectListener(this);

        BasedataEdit entryStorageOrg = this.getControl("entrystorageorg");
        entryStorageOrg.addBeforeF7SelectListener(this);

        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);

        BasedataEdit element = this.getControl("element");
        element.addBeforeF7SelectListener(this);

        BasedataEdit subelement = this.getControl("subelement");
        subelement.addBeforeF7SelectListener(this);

        BasedataEdit configuredCode = this.getControl("configuredcode");
        configuredCode.addBeforeF7SelectListener(this);

        BasedataEdit trackNumber = this.getControl("tracknumber");
        trackNumber.addBeforeF7SelectListener(this);

        BasedataEdit costType = this.getControl("costtype");
        costType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each case below narrows the list the F7 dialog opens, either by adding a QFilter or by
        // replacing the filter with setFilter. Cases that depend on the accounting org cancel the
        // dialog with a tip while org is empty.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        switch (name) {
            case "org":
                List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
                // Only accounting orgs the user may access for the batch price report entity in
                // the current app are offered.
                List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(
                        "cad_batmodifypricerpt", this.getView().getFormShowParameter().getAppId());
                filters.add(new QFilter("id", "in", orgIds));
                break;

            case "storageorg":
                DynamicObject dyOrg = (DynamicObject) this.getModel().getValue("org");
                // Storage orgs hang off the accounting org, so without it the dialog is cancelled.
                if (dyOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                            "BatModifyCostEditPlugin_25", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long orgId = dyOrg.getLong("id");
                boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                // The list is narrowed only for multi-factory orgs; for other orgs the storage-org
                // list opens unfiltered.
                if (isOrgEnableMultiFactory) {
                    List<Long> storeOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId, false);
                    QFilter filter = null;
                    // An empty org list is replaced by an id = 0 condition instead of an "in" over
                    // no values.
                    if (CadEmptyUtils.isEmpty(storeOrgIds)) {
                        filter = new QFilter("id", "=", 0L);
                    } else {
                        filter = new QFilter("id", "in", storeOrgIds);
                    }
                    listShowParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;

            case "costaccount":
                dyOrg = (DynamicObject) this.getModel().getValue("org");
                if (dyOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                            "BatModifyCostEditPlugin_25", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Cost accounts come from StartCostHelper's filter for this org and app.
                QFilter filter = StartCostHelper.getEndInitCostAccountIdsFilter(
                        dyOrg.getLong("id"), this.getView().getFormShowParameter().getAppId());
                listShowParameter.getListFilterParameter().getQFilters().add(filter);
                break;

            case "entrystorageorg":
                // The header storageorg field is a multi-select; each of its rows holds the chosen
                // org under "fbasedataid".
                DynamicObjectCollection entryStorageOrgs = (DynamicObjectCollection) this.getModel().getValue("storageorg");
                // With no header selection the row-level choice follows the same rules as the
                // header field; with a selection it is limited to exactly the orgs chosen in the
                // header.
                if (CadEmptyUtils.isEmpty(entryStorageOrgs)) {
                    dyOrg = (DynamicObject) this.getModel().getValue("org");
                    if (dyOrg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                                "BatModifyCostEditPlugin_25", "macc-cad-formplugin"));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    orgId = dyOrg.getLong("id");
                    isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                    if (isOrgEnableMultiFactory) {
                        List<Long> storeOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId, false);
                        if (CadEmptyUtils.isEmpty(storeOrgIds)) {
                            filter = new QFilter("id", "=", 0L);
                        } else {
                            filter = new QFilter("id", "in", storeOrgIds);
                        }
                        listShowParameter.getListFilterParameter().getQFilters().add(filter);
                    }
                } else {
                    List<Long> storageOrgIds = new ArrayList<>(16);
                    for (DynamicObject entryStorageOrg : entryStorageOrgs) {
                        storageOrgIds.add(entryStorageOrg.getDynamicObject("fbasedataid").getLong("id"));
                    }
                    if (CadEmptyUtils.isEmpty(storageOrgIds)) {
                        filter = new QFilter("id", "=", 0L);
                    } else {
                        filter = new QFilter("id", "in", storageOrgIds);
                    }
                    listShowParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;

            case "element":
                // Once a subelement is chosen, the element list shrinks to the single element
                // getElement maps it to. getElement returns 0 when no mapping exists, so the list
                // is then filtered on id 0.
                DynamicObject subElement = (DynamicObject) this.getModel().getValue("subelement", beforeF7SelectEvent.getRow());
                if (subElement != null) {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(
                            new QFilter("id", "=",
                                    getElement(subElement.getLong("id"))));
                }
                break;

            case "subelement":
                // Only child rows are filtered: a parent row has pid 0 and breaks out. The loop
                // collects the subelements already used by every row under the same parent, this
                // row's current value included, and hides them, so one parent never lists the same
                // subelement twice. setFilter replaces the list filter rather than adding to it.
                int row = beforeF7SelectEvent.getRow();
                Long pid = (Long) this.getModel().getValue("pid", row);
                if (CadEmptyUtils.isEmpty(pid)) break;
                List<Long> subElementIds = new ArrayList<>(16);
                DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : entrys) {
                    Long subElementId = entry.getLong("subelement.id");
                    if (pid == entry.getLong("pid") && !CadEmptyUtils.isEmpty(subElementId)) {
                        subElementIds.add(subElementId);
                    }
                }
                if (CadEmptyUtils.isEmpty(subElementIds)) {
                    break;
                }
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(
                        new QFilter("id", "not in", subElementIds));
                break;

            case "configuredcode":
                // Without a material, or when the material has no linked codes, the configured
                // code list opens unfiltered.
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", beforeF7SelectEvent.getRow());

                if (material != null) {
                    List<Object> configCodeIds =
                            ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(material.getLong("id")));
                    if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                        ListShowParameter showParameter1 = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter1.getListFilterParameter().setFilter(new QFilter("id", "in", configCodeIds));
                    }
                }
                break;
            case "costtype":
                // Cost types are collected from cal_bd_costtypeorg for the org. A multi-factory
                // org uses the header storage orgs, or every org from getAllToOrg when none are
                // chosen; other orgs pass a null list and so match storageorgunit = 0. The ids
                // then pass through CostTypeHelper.getMnCostByHs, and when that returns nothing
                // the list falls back to a type = "1" condition.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                            "BatModifyCostEditPlugin_25", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                boolean isOrgEnableMultiFactory1 = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
                List<Long> costTypeIds = new ArrayList<>(10);
                if (isOrgEnableMultiFactory1) {
                    DynamicObjectCollection objs = (DynamicObjectCollection) this.getModel().getValue("storageorg");
                    if (CadEmptyUtils.isEmpty(objs)) {
                        List<Long> storeOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "05", org.getLong("id"), false);
                        costTypeIds = this.getCostTypeIds(org.getLong("id"), storeOrgIds);
                    } else {
                        List<Long> storeOrgIds = new ArrayList<>(10);
                        for (DynamicObject obj : objs) {
                            long storeOrgId = obj.getLong("fbasedataid.id");
                            storeOrgIds.add(storeOrgId);
                        }
                        costTypeIds = this.getCostTypeIds(org.getLong("id"), storeOrgIds);
                    }
                } else {
                    costTypeIds = this.getCostTypeIds(org.getLong("id"), null);
                }
                ListShowParameter showParameter2 = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<Long> mnCostTypeIds = CostTypeHelper.getMnCostByHs(costTypeIds);
                if (!CadEmptyUtils.isEmpty(mnCostTypeIds)) {
                    showParameter2.getListFilterParameter().getQFilters().add(new QFilter("id", "in", mnCostTypeIds));
                } else {
                    showParameter2.getListFilterParameter().getQFilters().add(new QFilter("type", "=", "1"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the cost types linked to the org in cal_bd_costtypeorg with bizstatus "1" whose
     * validity range contains the current time, both ends inclusive here. A null or empty
     * storage-org list matches only rows whose storageorgunit is 0; otherwise rows for any listed
     * storage org qualify.
     */
    private List<Long> getCostTypeIds(Long orgId, List<Long> storeOrgIds) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        if (CadEmptyUtils.isEmpty(storeOrgIds)) {
            filter.and(new QFilter("storageorgunit", "=", 0L));
        } else {
            filter.and(new QFilter("storageorgunit", "in", storeOrgIds));
        }
        filter.and(new QFilter("bizstatus", "=", "1"));
        filter.and(new QFilter("effectdate", "<=", new Date()));
        filter.and(new QFilter("invaliddate", ">=", new Date()));
        DynamicObjectCollection objs = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype", new QFilter[]{filter});
        return DynamicObjectHelper.getIdList(objs, "costtype");
    }

    /**
     * The panel and toolbar start hidden. reloadEntryData shows them again only when it gets
     * through to loading records, and verifyQuery shows them after a valid query.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(false, "flexpanelap", "toolbarap");
        this.initStorageOrgData();
        this.reloadEntryData();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // initData must run first: it fills org, cost account and currency, and reloadEntryData
        // loads nothing while org or cost account is empty.
        super.afterCreateNewData(e);
        this.initData();
        this.reloadEntryData();
        this.initEntryStorageOrg();
    }

    /**
     * Refuses the query until org, cost account and currency are all filled, showing a tip for the
     * first empty one. On success the grid is reloaded from stored records and the panel shown
     * before the base check runs.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "“核算组织”不能为空。", "BatModifyCostEditPlugin_1", "macc-cad-formplugin"));
            return false;
        }

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "“成本账簿”不能为空。", "BatModifyCostEditPlugin_2", "macc-cad-formplugin"));
            return false;
        }

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (currency == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "“币种”不能为空。", "BatModifyCostEditPlugin_3", "macc-cad-formplugin"));
            return false;
        }
        this.reloadEntryData();
        this.getView().setVisible(true, "flexpanelap", "toolbarap");
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Read once for every case; it is -1 when no row is current, which the delete and insert
        // cases guard against.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        switch (operateKey) {
            case "importdata":
                importData(operateKey);
                break;

            case "exportlist":
                exportData();
                break;

            // Empty rows are removed first so they are reported neither as duplicates nor as
            // missing values. Duplicates are checked before required values, and the first check
            // that returns text cancels the save and shows that text.
            case "save":
                this.deleteSubEntryEmptyRows();
                String repeatMsg = this.volidate();
                if (!CadEmptyUtils.isEmpty(repeatMsg)) {
                    args.setCancel(true);
                    this.getView().showMessage(repeatMsg);
                    return;
                }
                String msg = this.checkData();
                if (!CadEmptyUtils.isEmpty(msg)) {
                    args.setCancel(true);
                    this.getView().showMessage(msg);
                    return;
                }
                // saveDataToBill writes the records itself. A false result cancels the framework
                // save, while true lets it finish so afterDoOperation reloads the grid.
                boolean result =  this.saveDataToBill();
                if (!result) {
                    args.setCancel(true);
                }
                break;

            case "clear":
                this.clear();
                break;
            // Both update operations pass through the same checks in showFormByPeriod and differ
            // only in the mode handed on to doUpdate.
            case "updatewizard":
                this.showFormByPeriod("updatewizard", args);
                break;
            case "directupdate":
                this.showFormByPeriod("directupdate", args);
                break;
            case "updatereport":
                this.showUpdateReport();
                break;
            case "refresh":
                this.reloadEntryData();
                break;
            // On a child row the framework's own new row is replaced: a sibling is inserted under
            // the same parent, its parent-only fields are locked, and the operation is cancelled.
            // On a parent row the framework adds the row and afterDoOperation sets it up. The
            // add-subelement button is enabled only when the current row is a parent.
            case "newentry":
                DynamicObjectCollection entrys =  this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("treeentryentity");
                if (!CadEmptyUtils.isEmpty(entrys)) {
                    long pid = entrys.get(rowIndex).getLong("pid");
                    if (!CadEmptyUtils.isEmpty(pid)) {
                        int parentIndex = this.getParentIndex(rowIndex);
                        int newRowIndex = this.getModel().insertEntryRow("treeentryentity", parentIndex);
                        this.getView().setEnable(false, newRowIndex, "material", "configuredcode", "tracknumber", "entrystorageorg", "costtype", "oldprice");
                        args.setCancel(true);
                    }
                    this.getView().setEnable(CadEmptyUtils.isEmpty(pid), "addsubelement");
                }
                // Old prices come from cost-info lookups, so the field is locked on the current
                // row in every case.
                this.getView().setEnable(false, rowIndex, "oldprice");
                break;
            // Deleting a parent deletes its children first by index; the framework then deletes
            // the selected row itself. Deleting a child leaves its siblings and parent untouched.
            case "deleteentry":
                DynamicObjectCollection entrys1 =  this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("treeentryentity");
                if (rowIndex < 0 || rowIndex >= entrys1.size()) break;
                long pid1 = entrys1.get(rowIndex).getLong("pid");
                if (CadEmptyUtils.isEmpty(pid1)) {
                    int[] subRowIndexs = this.getSubRowIndexs(rowIndex);
                    if (!CadEmptyUtils.isEmpty(subRowIndexs)) {
                        this.getModel().deleteEntryRows("treeentryentity", subRowIndexs);
                    }
                }
                break;
            // Inserting at a child row is refused with a tip pointing the user to the new-row
            // operation, which adds a sibling instead.
            case "insertentry":
                DynamicObjectCollection entrys2 =  this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("treeentryentity");
                if (rowIndex < 0 || rowIndex >= entrys2.size()) break;
                long pid2 = entrys2.get(rowIndex).getLong("pid");
                if (!CadEmptyUtils.isEmpty(pid2)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中行已经为成本子要素行，请选择“增行”。",
                            "BatModifyCostEditPlugin_4", "macc-cad-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the add-subelement and delete-row buttons in step with the clicked row: parent rows
     * may always be deleted and may get subelements, while child rows whose subelement already has
     * a current cost-info price may not be deleted.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("treeentryentity", source.getKey())) {
            int rowIndex = evt.getRow();
            if (-1 == rowIndex) return;

            DynamicObjectCollection entrys =  this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("treeentryentity");
            //设置新增子要素按钮是否可用
            if (!CadEmptyUtils.isEmpty(entrys)) {
                long pid = entrys.get(rowIndex).getLong("pid");
                this.getView().setEnable(CadEmptyUtils.isEmpty(pid), "addsubelement");
                if (!CadEmptyUtils.isEmpty(pid)) {
                    //判断是否源成本数据，源成本数据不允许删除行
                    boolean isSourceMatCostInfo = this.isSourceMatCostInfo(entrys, rowIndex);
                    this.getView().setEnable(!isSourceMatCostInfo, "advconbardelrow");
                } else {
                    this.getView().setEnable(true, "advconbardelrow");
                }
            }
        }
    }

    /**
     * Decides whether a child row's subelement already has a current standard cost for its
     * parent's key. The parent is found by id; its material, configured code and track number give
     * the keycol id through CalcKeyHelper, and the storage org comes from the single header
     * storage org or, when that is empty, from the parent row. With target cost type 100, keycol
     * 200 and subelement 300, the row counts as source data when the price map holds
     * "100@200@300". When no parent matches, the keycol stays 0.
     */
    private boolean isSourceMatCostInfo(DynamicObjectCollection entrys, int rowIndex) {
        long pid = entrys.get(rowIndex).getLong("pid");
        Long keyColId = 0L;
        Long entryStorageOrgId = this.getEntryStorageOrg();
        for (int i = 0; i < entrys.size(); i++) {
            if (pid != entrys.get(i).getLong("id")) {
                continue;
            }
            Map<String,Object> values = new HashMap<>(7);
            values.put("material", entrys.get(i).getLong("material.id"));
            values.put("configuredcode", entrys.get(i).getLong("configuredcode.id"));
            values.put("tracknumber", entrys.get(i).getLong("tracknumber.id"));
            keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList<>(1), true).getId();
            if (CadEmptyUtils.isEmpty( entryStorageOrgId)) {
                entryStorageOrgId = entrys.get(i).getLong("entrystorageorg.id");
            }
            break;
        }

        Long targetCostTypeId = this.getTargetCostTypeId(entryStorageOrgId);
        List<Long> targetCostTypeIds = new ArrayList<>(16);
        targetCostTypeIds.add(targetCostTypeId);
        Map<String, BigDecimal> oldPrices = this.getOldPrices(targetCostTypeIds);
        // No prices at all for the target cost type means nothing can be source data.
        if (CadEmptyUtils.isEmpty(oldPrices)) return false;

        Long subElementId = entrys.get(rowIndex).getLong("subelement.id");
        Set<String> keys = oldPrices.keySet();
        String key = String.valueOf(targetCostTypeId) + '@'
                + String.valueOf(keyColId) + '@' + String.valueOf(subElementId);
        return keys.contains(key) ;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "save":
                // A missing operation result is ignored; only a successful save reloads the grid
                // from the stored records and shows the success tip.
                if (afterDoOperationEventArgs.getOperationResult() == null) break;
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.reloadEntryData();
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "BatModifyCostEditPlugin_5", "macc-cad-formplugin"));
                }
                break;
            case "newentry":
                // The current row is the row just added. A new parent row locks the child-only
                // fields, and when the header has exactly one storage org it is copied into the
                // row.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
                long pid = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("treeentryentity").get(rowIndex).getLong("pid");
                if (CadEmptyUtils.isEmpty(pid)) {
                    this.getView().setEnable(false, rowIndex, "element", "subelement", "price", "oldprice");
                    DynamicObjectCollection storageOrgs = (DynamicObjectCollection) this.getModel().getValue("storageorg");
                    if (storageOrgs.size() == 1) {
                        Long storageOrgId = storageOrgs.get(0).getDynamicObject("fbasedataid").getLong("id");
                        this.getModel().setValue("entrystorageorg", storageOrgId, rowIndex);
                    }
                }
                break;
            case "insertentry":
                // A row inserted under a parent locks the parent-only fields and receives the
                // material's default subelement through setElement.
                int rowIndex1 = this.getModel().getEntryCurrentRowIndex("treeentryentity");
                long pid1 = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("treeentryentity").get(rowIndex1).getLong("pid");
                if (!CadEmptyUtils.isEmpty(pid1)) {
                    this.getView().setEnable(false, rowIndex1, "material", "configuredcode", "tracknumber",
                            "entrystorageorg", "costtype", "oldprice");
                    this.setElement(rowIndex1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills a child row's element and subelement with the default pair for its parent's material,
     * but only while the row has no subelement yet. The pair comes back as [elementId,
     * subelementId], and it is skipped when a sibling under the same parent already holds that
     * subelement. An element id of 0 clears the element instead of setting it.
     */
    private void setElement(int rowIndex) {
        Long subElementId = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity").get(rowIndex).getLong("subelement.id");
        if (!CadEmptyUtils.isEmpty(subElementId)) return;

        Long pid = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity").get(rowIndex).getLong("pid");
        Long materialId = 0L;
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : entrys) {
            // A pid that matches no row leaves materialId at 0, and nothing is set below.
            if (pid == entry.getLong("id")) {
                materialId = entry.getLong("material.id");
                break;
            }
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        if (!CadEmptyUtils.isEmpty(materialId)) {
            Long[] eleArr = this.getSubElementIdbyMaterial(materialId, org.getLong("id"));
            // The array is checked for emptiness before index 1 is read.
            if (!CadEmptyUtils.isEmpty(eleArr) && this.enableAddSubElement(pid, eleArr[1])) {
                subElementId = eleArr[1];
                Long elementId = eleArr[0];
                this.getModel().setValue("subelement", subElementId, rowIndex);
                if (CadEmptyUtils.isEmpty(elementId)) {
                    this.getModel().setValue("element", null, rowIndex);
                } else {
                    this.getModel().setValue("element", elementId, rowIndex);
                }
            }
        }
    }

    /**
     * True when no row under parent pid already holds this subelement.
     */
    private boolean enableAddSubElement(long pid, Long subElementId) {
        DynamicObjectCollection entrys =  this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : entrys) {
            if (pid == entry.getLong("pid") && subElementId == entry.getLong("subelement.id")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recomputes old prices after a child's subelement changes. The child gets the current
     * standard cost for "targetCostType@keycol@subelement", or null when none exists, and the
     * parent's old price becomes the sum of all its children's old prices, nulls counted as zero:
     * children holding 2.50, 1.25 and null give the parent 3.75. The parent index stays 0 when no
     * row matches the pid.
     */
    private void setOldPrice(int rowIndex) {
        Long pid = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity").get(rowIndex).getLong("pid");
        String subElementId = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity").get(rowIndex).getString("subelement.id");
        Long entryStorageOrgId = 0L;
        Long keyColId = 0L;
        int i = 0;
        int parentIndex = 0;
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : entrys) {
            i++;
            if (pid != entry.getLong("id")) continue;

            entryStorageOrgId = entry.getLong("entrystorageorg.id");
            Map<String,Object> values = new HashMap<>(7);
            values.put("material", entry.getLong("material.id"));
            values.put("configuredcode", entry.getLong("configuredcode.id"));
            values.put("tracknumber", entry.getLong("tracknumber.id"));
            keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList<>(1), true).getId();
            // i was already incremented for the matching row, so that row's index is i - 1.
            parentIndex = i - 1;
            break;
        }

        Long targetCostTypeId = this.getTargetCostTypeId(entryStorageOrgId);
        List<Long> targetCostTypeIds = new ArrayList<>(16);
        targetCostTypeIds.add(targetCostTypeId);
        Map<String, BigDecimal> oldPrices = this.getOldPrices(targetCostTypeIds);
        if (!CadEmptyUtils.isEmpty(targetCostTypeIds)) {
            BigDecimal oldPrice = oldPrices.get(String.valueOf(targetCostTypeId) + '@'
                    + String.valueOf(keyColId) + '@' + subElementId);
            if (oldPrice != null) {
                this.getModel().setValue("oldprice", oldPrice, rowIndex);
            } else {
                this.getModel().setValue("oldprice", null, rowIndex);
            }
        }
        BigDecimal sumOldPrice = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            if (pid == entry.getLong("pid")) {
                sumOldPrice = sumOldPrice.add(this.getBigDcimalNotnull(entry.getBigDecimal("oldprice")));
            }
        }
        this.getModel().setValue("oldprice", sumOldPrice, parentIndex);
    }

    /**
     * Adds nothing to the base handling; toolbar operations are handled in beforeDoOperation and
     * afterDoOperation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // The row of the first change is read for every property; the header-field cases ignore
        // it.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            // A new org invalidates storage orgs, cost account and currency, so the defaults are
            // rebuilt before the grid is reloaded under the new filter.
            case "org":
                this.initData();
                this.reloadEntryData();
                break;

            case "storageorg":
            // Both fields are part of getCurDataFilter, so the grid is reloaded; the header
            // storage-org count also decides whether the row-level storage org column shows.
            case "costaccount":

                this.initEntryStorageOrg();
                this.reloadEntryData();
                break;

            case "material":
            case "configuredcode":
            case "tracknumber":
                // A change to any key dimension of a parent row invalidates its subelements. With
                // exactly one header storage org, the cost type is defaulted from the source cost
                // type map, keyed by that storage org for multi-factory orgs or by the org
                // otherwise. Old children are then deleted, prices zeroed and children rebuilt
                // from cost info.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    return;
                }
                DynamicObjectCollection storageOrgs = (DynamicObjectCollection) this.getModel().getValue("storageorg");
                if (storageOrgs.size() == 1) {
                    Map<Long, Long> orgAndCostTypes = this.getSrcCostTypes();
                    boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
                    if (isOrgEnableMultiFactory) {
                        Long storageOrgId = storageOrgs.get(0).getDynamicObject("fbasedataid").getLong("id");
                        this.getModel().setValue("costtype", orgAndCostTypes.get(storageOrgId), rowIndex);
                    } else {
                        this.getModel().setValue("costtype", orgAndCostTypes.get(org.getLong("id")), rowIndex);
                    }
                }

                //删除原子要素信息
                this.deleteSubEntryRows(rowIndex);

                // The old children were deleted just before; that must happen before
                // fillSubElementInfo, which does nothing while the parent still has any child row.
                this.clearOldPrice(rowIndex);

                this.fillSubElementInfo(rowIndex);
                // Clearing the material also clears configured code and track number;
                // beginInit/endInit keeps these two changes from running this handler again.
                if ("material".equals(propertyName) && this.getModel().getValue("material", rowIndex) == null){
                    this.getModel().beginInit();
                    this.getModel().setValue("configuredcode", null, rowIndex);
                    this.getModel().setValue("tracknumber", null, rowIndex);
                    this.getModel().endInit();
                }
                break;

            case "entrystorageorg":
                // Sets the row's cost type from the source cost type map, keyed by the chosen
                // storage org for multi-factory orgs or by the accounting org otherwise. Clearing
                // the storage org clears the cost type and stops there. Child rows are then added
                // from cost info if the parent has none yet.
                Map<Long, Long> orgAndCostTypes = this.getSrcCostTypes();
                org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) return;
                boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
                if (isOrgEnableMultiFactory) {
                    DynamicObject entryStorageOrg = (DynamicObject) this.getModel().getValue("entrystorageorg", rowIndex);
                    if (entryStorageOrg == null) {
                        this.getModel().setValue("costtype", null, rowIndex);
                        return;
                    }
                    this.getModel().setValue("costtype",
                            orgAndCostTypes.get(entryStorageOrg.getLong("id")), rowIndex);
                } else {
                    this.getModel().setValue("costtype",
                            orgAndCostTypes.get(org.getLong("id")), rowIndex);
                }
                this.fillSubElementInfo(rowIndex);
                break;

            case "element":
                DynamicObject element = (DynamicObject) this.getModel().getValue("element", rowIndex);
                if (element == null) {
                    // 成本要素为空，成本子要素也置空
                    this.getModel().setValue("subelement", null, rowIndex);
                }
                break;

            case "subelement":
                // Picking a subelement sets its mapped element, or clears the element when
                // getElement finds none. The old prices of the row and its parent are then
                // recomputed whether or not a subelement is set.
                DynamicObject subElement = (DynamicObject) this.getModel().getValue("subelement", rowIndex);
                if (subElement != null) {
                    Long elementId = this.getElement(subElement.getLong("id"));
                    if (CadEmptyUtils.isEmpty(elementId)) {
                        this.getModel().setValue("element", null, rowIndex);
                    } else {
                        this.getModel().setValue("element", elementId, rowIndex);
                    }
                }
                this.setOldPrice(rowIndex);
                break;

            case "price":
                // A child's price change is rolled up into its parent.
                this.updatePrice(rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 计算父要素数据
     */
    private void updatePrice(int rowIndex) {
        // Sums the new prices of every row under the same parent, nulls as zero, and writes the
        // total to the parent: children holding 3.00 and 4.50 give 7.50. Parent rows have pid 0
        // and are left alone, so a price change on the parent itself ends at the pid check.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        Long pid = entrys.get(rowIndex).getLong("pid");
        if (!CadEmptyUtils.isEmpty(pid)) {
            int parentIndex = 0;
            int i = 0;
            BigDecimal sumPrice = BigDecimal.ZERO;
            for (DynamicObject entry : entrys) {
                i++;
                if (pid == entry.getLong("pid")) {
                    sumPrice = sumPrice.add(entry.getBigDecimal("price") == null ? BigDecimal.ZERO : entry.getBigDecimal("price"));
                }
                if (pid == entry.getLong("id")) {
                    // i counts rows from 1, hence the parent's index is parentIndex - 1 below.
                    parentIndex = i;
                }
            }
            this.getModel().setValue("price", sumPrice, parentIndex - 1);
        }
    }

    /**
     * Opens the platform import start form modally for cad_batmodifyprice with the operation key.
     * When it closes, closedCallBack receives "batmodifyprice_import" and dealImportData completes
     * the imported records.
     */
    private void importData(String operateKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("ServiceAppId", "sca");
        showParameter.setCustomParam("CheckRightAppId", "sca");
        showParameter.setCustomParam("BillFormId", "cad_batmodifyprice");
        showParameter.setCustomParam("ListName", null);
        showParameter.setCustomParam("OperateKey", operateKey);
        showParameter.setCustomParam("PermissionItemId", null);
        showParameter.setCustomParam("RealPermissionEntityId", "cad_batmodifyprice");
        showParameter.setCustomParam("OperateName", ResManager.loadKDString("引入数据",
                "BatModifyCostEditPlugin_6", "macc-cad-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "batmodifyprice_import");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }



    /**
     * The template id is fixed. An empty URL from export, which happens when no export format
     * comes back, skips the download; an IOException is rethrown as a business exception carrying
     * its stack trace text.
     */
    private void exportData() {
        String billFormId = "cad_batmodifyprice";
        Long templateId = 1623811133456850944L;
        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            String url = this.export(routeAppId, billFormId, templateId);
            if (StringUtils.isNotEmpty(url)) {
                this.getView().download(url);
                this.getView().sendFormAction(this.getView());
            }
        } catch (IOException e) {
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private String export(String routeAppId, String formId, Long template) throws IOException {
        // SXSSFWorkbook keeps at most 50000 rows in memory and spills older rows to temporary
        // files. Those files are compressed here and removed by dispose in the finally block, also
        // when the export fails.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        try {
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);

        // Org and cost account are cached under their numbers so setEntryDynamicObjValue finds
        // these loaded objects instead of building stubs.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        Map<String, DynamicObject> orgAccountCache = new HashMap<>(2);
        if (org != null) {
            orgAccountCache.put(org.getString("number"), org);
        }
        if (costAccount != null) {
            orgAccountCache.put(costAccount.getString("number"), costAccount);
        }

        ExportWriterFormat format = getExportWriterFormatAndWriteHead(
                wb, sheet, styles, routeAppId, formId, template, null);
        // No export format means nothing is written and no file is returned.
        if (format == null) {
            return null;
        }

        // Data writing starts at sheet row 4, below the header written by
        // getExportWriterFormatAndWriteHead.
        int rowIndex = 4;

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 1.准备导出的数据
        List<DynamicObject> pageDataList = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        Long storageOrgId = this.getEntryStorageOrg();
        List<DynamicObject> exportList = new ArrayList<>(pageDataList.size());

        // Every grid row, parent or child, becomes its own new cad_batmodifyprice object with one
        // entry row. Parent-level values go on the object, and element, subelement and price go on
        // its entry. Child rows carry no material, so only parent rows get org, cost account and
        // source "A".
        for (DynamicObject rowData : pageDataList) {
            DynamicObject exportRow = BusinessDataServiceHelper.newDynamicObject("cad_batmodifyprice");
            DynamicObject entry = exportRow.getDynamicObjectCollection("entryentity").addNew();
            Long entryStorageOrgId = rowData.getLong("entrystorageorg.id");
            //明细库存组织为空时，取表头唯一的库存组织
            if (CadEmptyUtils.isEmpty(entryStorageOrgId) && !CadEmptyUtils.isEmpty(storageOrgId)) {
                // This writes into the grid row itself, not only into the export copy, so the
                // model keeps the filled storage org after the export.
                rowData.set("entrystorageorg", BusinessDataServiceHelper.loadSingleFromCache(storageOrgId, "bos_org"));
            }
            //赋值核算组织、成本账簿、源数据类型。
            long material = rowData.getLong("material.id");
            if (!CadEmptyUtils.isEmpty(material) && !CadEmptyUtils.isEmpty(orgAccountCache)) {
                this.setEntryDynamicObjValue(dataEntity, exportRow, "org.number", "org.name",
                        "bos_org", "org", orgAccountCache);
                this.setEntryDynamicObjValue(dataEntity, exportRow, "costaccount.number", "costaccount.name",
                        "cal_bd_costaccount", "costaccount", orgAccountCache);
                exportRow.set("source", "A");
            }
            this.setEntryDynamicObjValue(rowData, exportRow, "entrystorageorg.number", "entrystorageorg.name",
                    "bos_org", "storageorg", storageorgunitCache);
            this.setEntryDynamicObjValue(rowData, exportRow, "material.number", "material.name",
                    "bd_material", "material", materialCache);
            this.setEntryDynamicObjValue(rowData, exportRow, "configuredcode.number", "configuredcode.description",
                    "bd_configuredcode", "configuredcode", configuredcodeCache);
            this.setEntryDynamicObjValue(rowData, exportRow, "tracknumber.number", "tracknumber.description",
                    "bd_tracknumber", "tracknumber", tracknumberCache);

            this.setEntryDynamicObjValue(rowData, entry, "element.number", "element.name",
                    "cad_element", "element", elementCache);
            this.setEntryDynamicObjValue(rowData, entry, "subelement.number", "subelement.name",
                    "cad_subelement", "subelement", subelementCache);

            entry.set("price", rowData.getBigDecimal("price"));
            exportList.add(exportRow);
        }

        // The objects are serialized to JSON and parsed back because ExportWriter.writeData takes
        // one JSONObject per record.
        String json = SerializationUtils.toJsonString(exportList);
        JSONArray billArr = JSONArray.parseArray(json);
        LocalDate now = LocalDate.now();
        DynamicObject templateData =
                BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        String content = String.format(ResManager.loadKDString("预置_%1$s", "BatModifyCostEditPlugin_7",
                "macc-cad-formplugin", new Object[0]), templateData.get("name"));
        // Month and day are concatenated without padding: March 5 gives "35" and December 15 gives
        // "1215", so the name ends like "_35.xlsx".
        String fileName = content + '_' + now.getMonthValue() + now.getDayOfMonth() + ".xlsx";

        try {
            for (int i = 0; i < billArr.size(); ++i) {
                JSONObject bill = billArr.getJSONObject(i);
                // writeData returns how many sheet rows it used for the record. The next record
                // starts after them, and at least one row is always advanced.
                int offset = ExportWriter.writeData(
                        wb, sheet, styles, bill, rowIndex, format, Boolean.FALSE, fileName, Boolean.TRUE);
                if (offset > 1) {
                    rowIndex += offset;
                } else {
                    ++rowIndex;
                }
            }
        } catch (Throwable e) {
            throw e;
        }
        // writeFile runs before dispose, while the workbook still holds its data.
        return writeFile(wb, fileName);
        } finally {
            wb.dispose();
        }
    }

    /**
     * Two dialogs report back here: the import start form, after which the imported records are
     * completed, and the period picker, whose return data drives the update. Closing the picker
     * with no data does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Map<String, Object> returns;
        switch (closedCallBackEvent.getActionId()) {
            case "batmodifyprice_import":
                this.dealImportData();
                break;
            case "batmodifyprice_period":
                returns = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (CadEmptyUtils.isEmpty(returns)) return;
                this.doUpdate(closedCallBackEvent);
                break;

            default:
                break;
        }
    }

    /**
     * 初始化核算组织及成本账簿
     */
    private void initData() {
        // Org is filled only when empty: with the user's current org if it is among the permitted
        // accounting orgs, otherwise with the permitted org that comes first by number. With no
        // permitted orgs, org stays empty.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            // 填入默认核算组织
            List<Long> permCalOrgIds = OrgHelper.getHasPermAccountOrgIds("cad_batmodifypricerpt",
                    this.getView().getFormShowParameter().getAppId());
            long orgId = RequestContext.get().getOrgId();
            if (permCalOrgIds.contains(orgId)) {
                this.getModel().setValue("org", orgId);
            } else if (!CadEmptyUtils.isEmpty(permCalOrgIds)) {
                // 核算组织默认取核算组织编码顺序排列的第一个
                List<Long> orgIds = OrgHelper.getOrgOrderByNumber(permCalOrgIds);
                this.getModel().setValue("org", orgIds.get(0));
            }
        }

        this.getView().updateView("org");
        org = (DynamicObject) this.getModel().getValue("org");
        //值变更，前置清空
        this.getModel().setValue("storageorg", null);
        // Without an org, the storage org field stays visible; with one, it shows only for
        // multi-factory orgs.
        if (org == null) {
            this.getView().setVisible(true, "storageorg");
        } else {
            boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            this.getView().setVisible(isOrgEnableMultiFactory, "storageorg");
        }
        this.getView().updateView("storageorg");

        if (org == null) {
            this.getModel().setValue("costaccount", null);
        } else {
            // The org's cost account for this app becomes the default, and an empty id clears the
            // field. The currency then follows the cost account.
            Long mainAccountId = OrgHelper.getCostAccountByOrg(org.getLong("id"),
                    this.getView().getFormShowParameter().getAppId());
            this.getModel().setValue("costaccount", CadEmptyUtils.isEmpty(mainAccountId) ? null : mainAccountId);
        }
        this.getView().updateView("costaccount");

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.getModel().setValue("currency", null);
        } else {
            this.getModel().setValue("currency", CalcRptHelper.getCurrency(costAccount));
        }
        this.getView().updateView("currency");
    }

    /**
     * 初始化库存组织下拉列表数据
     */
    private void initStorageOrgData() {
        // An empty org shows both storage-org fields. Otherwise the header field shows only for
        // multi-factory orgs, and the row column only for multi-factory orgs whose header
        // selection is non-null and holds a count other than one, zero included.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().setVisible(true, "storageorg", "entrystorageorg");
        } else {

            boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            this.getView().setVisible(isOrgEnableMultiFactory, "storageorg");
            DynamicObjectCollection storageorg = (DynamicObjectCollection) this.getModel().getValue("storageorg");
            this.getView().setVisible((storageorg != null && storageorg.size() != 1) ?
                    isOrgEnableMultiFactory :  false, "entrystorageorg");
        }
    }
    /**
     * Turns the grid into cad_batmodifyprice records, one per parent row (pid 0). Each record
     * takes the header org, cost account and currency, the row's cost type and dimensions, a
     * keycol from CalcKeyHelper, datasrc "manual", source "A" and the manual price rule. Its
     * children become entry rows with null prices stored as zero, and amount is their price sum:
     * 1.20, null and 3.00 give 4.20. A parent with no children aborts the whole save before
     * anything is written.
     */
    private boolean saveDataToBill() {
        boolean result = true;
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("保存失败，核算组织不能为空。",
                    "BatModifyCostEditPlugin_8", "macc-cad-formplugin"));
            return false;
        }

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("保存失败，成本账簿不能为空。",
                    "BatModifyCostEditPlugin_9", "macc-cad-formplugin"));
            return false;
        }

        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        Long currencyId = 0L;
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (currency != null) {
            currencyId = currency.getLong("id");
        }
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        List<DynamicObject> costBills = new ArrayList<>(entrys.size());

        Long storageOrgId = this.getEntryStorageOrg();
        for (DynamicObject entry : entrys) {
            if (entry.getLong("pid") != 0) {
                continue;
            }
            Long materialId = entry.getLong("material.id");
            Long configuredCodeId = entry.getLong("configuredcode.id");
            Long trackNumberId = entry.getLong("tracknumber.id");

            Map<String,Object> values = new HashMap<>(7);
            values.put("material", materialId);
            values.put("configuredcode", configuredCodeId);
            values.put("tracknumber", trackNumberId);

            Keycol keyCol = CalcKeyHelper.getCalcKey(values, new ArrayList<>(1), true);
            String keycol = keyCol.getKeycol();
            Long keyColId = keyCol.getId();

            DynamicObject costBill = BusinessDataServiceHelper.newDynamicObject("cad_batmodifyprice");
            costBill.set("org", orgId);
            // getEntryStorageOrg returns null when each row carries its own storage org, a
            // positive id for a single header storage org, and 0 for orgs that are not
            // multi-factory, in which case storageorg is left unset.
            if (storageOrgId == null) {
                costBill.set("storageorg", entry.getLong("entrystorageorg.id"));
            } else if(storageOrgId != 0 && storageOrgId > 0) {
                costBill.set("storageorg", storageOrgId);
            }
            costBill.set("costtype", entry.getLong("costtype.id"));
            costBill.set("costaccount", costAccountId);
            costBill.set("currency", currencyId);
            costBill.set("material", materialId);
            costBill.set("configuredcode", configuredCodeId);
            costBill.set("tracknumber", trackNumberId);
            costBill.set("keycol", keycol);
            costBill.set("keycolid", keyColId);
            costBill.set("datasrc", "manual");
            costBill.set("source", "A");
            costBill.set("pricerule", PriceRuleConstants.PUR_MANUALLY_ID);
            List<DynamicObject> newEntrys = this.getNextLevelByParentId(entry.getLong("id"), entrys);
            if (CadEmptyUtils.isEmpty(newEntrys)) {
                this.getView().showTipNotification(ResManager.loadKDString("保存失败，存在物料没有成本子要素信息，请补充成本子要素。",
                        "BatModifyCostEditPlugin_10", "macc-cad-formplugin"));
                return false;
            }
            BigDecimal sumAmount = BigDecimal.ZERO;
            DynamicObjectCollection priceEntrys = costBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject newEntry : newEntrys) {
                DynamicObject priceEntry = priceEntrys.addNew();
                priceEntry.set("element", newEntry.getLong("element.id"));
                priceEntry.set("subelement", newEntry.getLong("subelement.id"));
                priceEntry.set("oldprice", this.getBigDcimalNotnull(newEntry.getBigDecimal("oldprice")));
                priceEntry.set("price", this.getBigDcimalNotnull(newEntry.getBigDecimal("price")));
                sumAmount = sumAmount.add(this.getBigDcimalNotnull(newEntry.getBigDecimal("price")));
            }
            costBill.set("amount", sumAmount);
            costBills.add(costBill);
        }

        // Deleting the old records and saving the new ones share one transaction. Any exception
        // marks it for rollback, reports the message and makes the method return false, and close
        // in finally ends the transaction either way.
        TXHandle txHandle = TX.required();
        try {
            QFilter filter = this.getCurDataFilter();
            if (filter != null) {
                DeleteServiceHelper.delete("cad_batmodifyprice", new QFilter[]{filter});
            }
            if (!CadEmptyUtils.isEmpty(costBills)) {
                SaveServiceHelper.save(costBills.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            txHandle.markRollback();
            result = false;
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("保存失败：%s。", "BatModifyCostEditPlugin_11", "macc-cad-formplugin"), e.getMessage()));
            logger.error("批量改价，保存失败", e);
        } finally {
            txHandle.close();
        }

        return result;
    }

    /**
     * Finds rows that repeat the same storage org, cost type, material, configured code and track
     * number, joined as "storageOrg@costType@material@configCode@trackNumber", such as
     * "11@22@33@0@0". The first pass collects keys seen more than once. The second names each
     * repeated key once, from the first row carrying it, and removes the key so later copies are
     * not named again. Returns a single space when the grid is empty or nothing repeats; otherwise
     * it returns the joined names inside the localized duplicate message.
     */
    private String volidate() {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        if (CadEmptyUtils.isEmpty(entrys)) {
            return " ";
        }
        // 1. 同一张单据内物料，配置号，跟踪号，库存组织，成本类型 多维度重复判断
        Set<String> existMats = new HashSet<>(10);
        Set<String> repeatMats = new HashSet<>(10);
        for (DynamicObject entry : entrys) {
            long entryStorageOrg = entry.getLong("entrystorageorg.id");
            long costType = entry.getLong("costtype.id");
            long material = entry.getLong("material.id");
            long configuredcode = entry.getLong("configuredcode.id");
            long tracknumber = entry.getLong("tracknumber.id");
            String matStr = entryStorageOrg + "@" + costType + "@" + material + "@" + configuredcode + "@" + tracknumber;
            if (existMats.contains(matStr)) {
                repeatMats.add(matStr);
            } else {
                existMats.add(matStr);
            }
        }
        if (CadEmptyUtils.isEmpty(repeatMats)) {
            return " ";
        }
        String msg = " ";
        for (DynamicObject entry : entrys) {
            long entryStorageOrg = entry.getLong("entrystorageorg.id");
            long costType = entry.getLong("costtype.id");
            long material = entry.getLong("material.id");
            long configuredcode = entry.getLong("configuredcode.id");
            long tracknumber = entry.getLong("tracknumber.id");
            String matStr = entryStorageOrg + "@" + costType + "@" + material + "@" + configuredcode + "@" + tracknumber;
            // Rows without a material, child rows among them, are never named, even when they
            // share a key.
            if (CadEmptyUtils.isEmpty(material) ||  !repeatMats.contains(matStr)) {
                continue;
            }
            repeatMats.remove(matStr);
            String entryStorageOrgName = entry.getString("entrystorageorg.name");
            String costTypeName = entry.getString("costtype.name");
            String materialName = entry.getString("material.name");
            String confignum = entry.getString("configuredcode.number");
            String tracknum = entry.getString("tracknumber.number");
            String orgMsg = "";
            // The org part names storage org and cost type, either one alone, or nothing,
            // depending on which names are present. The material part likewise adds configured
            // code and track number only when present, and entries after the first are joined with
            // a comma.
            if (!CadEmptyUtils.isEmpty(entryStorageOrgName) && !CadEmptyUtils.isEmpty(costTypeName)) {
                String orgStr = ResManager.loadKDString("库存组织[%1$s]+成本类型[%2$s]", "BatModifyCostEditPlugin_12", "macc-cad-formplugin");
                orgMsg = String.format(orgStr, entryStorageOrgName, costTypeName);
            } else if (!CadEmptyUtils.isEmpty(entryStorageOrgName)) {
                String orgStr = ResManager.loadKDString("库存组织[%1$s]", "BatModifyCostEditPlugin_13", "macc-cad-formplugin");
                orgMsg = String.format(orgStr, entryStorageOrgName, costTypeName);
            } else if (!CadEmptyUtils.isEmpty(costTypeName)) {
                String orgStr = ResManager.loadKDString("成本类型[%1$s]", "BatModifyCostEditPlugin_14", "macc-cad-formplugin");
                orgMsg = String.format(orgStr, entryStorageOrgName, costTypeName);
            }
            if (!CadEmptyUtils.isEmpty(confignum) && !CadEmptyUtils.isEmpty(tracknum)) {
                String strs = ResManager.loadKDString("物料[%1$s]+配置号[%2$s]+跟踪号[%3$s]", "BatModifyCostEditPlugin_15", "macc-cad-formplugin");
                if (CadEmptyUtils.isEmpty(msg)) {
                    msg = (CadEmptyUtils.isEmpty(orgMsg) ? orgMsg : (orgMsg + "+")) + String.format(strs, materialName, confignum, tracknum);
                } else {
                    msg += "," + (CadEmptyUtils.isEmpty(orgMsg) ? orgMsg : (orgMsg + "+")) + String.format(strs, materialName, confignum, tracknum);
                }
            } else if (!CadEmptyUtils.isEmpty(confignum)) {
                String strs = ResManager.loadKDString("物料[%1$s]+配置号[%2$s]", "BatModifyCostEditPlugin_16", "macc-cad-formplugin");
                if (CadEmptyUtils.isEmpty(msg)) {
                    msg = (CadEmptyUtils.isEmpty(orgMsg) ? orgMsg : (orgMsg + "+")) + String.format(strs, materialName, confignum);
                } else {
                    msg += "," + (CadEmptyUtils.isEmpty(orgMsg) ? orgMsg : (orgMsg + "+")) + String.format(strs, materialName, confignum);
                }
            } else if (!CadEmptyUtils.isEmpty(tracknum)) {
                String strs = ResManager.loadKDString("物料[%1$s]+跟踪号[%2$s]", "BatModifyCostEditPlugin_17", "macc-cad-formplugin");
                if (CadEmptyUtils.isEmpty(msg)) {
                    msg = (CadEmptyUtils.isEmpty(orgMsg) ? orgMsg : (orgMsg + "+")) + String.format(strs, materialName, tracknum);
                } else {
                    msg += "," + (CadEmptyUtils.isEmpty(orgMsg) ? orgMsg : (orgMsg + "+")) + String.format(strs, materialName, tracknum);
                }
            } else {
                String strs = ResManager.loadKDString("物料[%1$s]", "BatModifyCostEditPlugin_18", "macc-cad-formplugin");
                if (CadEmptyUtils.isEmpty(msg)) {
                    msg = (CadEmptyUtils.isEmpty(orgMsg) ? orgMsg : (orgMsg + "+")) + String.format(strs, materialName);
                } else {
                    msg += "," + (CadEmptyUtils.isEmpty(orgMsg) ? orgMsg : (orgMsg + "+")) + String.format(strs, materialName);
                }
            }
        }
        if (CadEmptyUtils.isEmpty(msg)) {
            return msg;
        } else {
            return String.format(ResManager.loadKDString("%s重复，请删除重复数据后再操作。",
                    "BatModifyCostEditPlugin_19", "macc-cad-formplugin"), msg);
        }
    }

    /**
     * Null becomes zero; any other value is returned unchanged.
     */
    private BigDecimal getBigDcimalNotnull(BigDecimal cost) {
        if (cost == null) {
            cost = BigDecimal.ZERO;
        }
        return cost;
    }

    /**
     * 根据父行ID查询成本子要素信息行
     */
    private List<DynamicObject> getNextLevelByParentId(Long parentId, DynamicObjectCollection entrys) {
        // Collects the direct children of a parent id in grid order; an empty list tells
        // saveDataToBill that the parent has no subelements.
        List<DynamicObject> result = new ArrayList<>(16);
        for (DynamicObject entry : entrys) {
            if (parentId == entry.getLong("pid")) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * 根据核算组织，成本账簿，库存组织获取当前单据数据过滤条件
     */
    private QFilter getCurDataFilter() {
        // Builds the filter that picks this screen's stored records: same org and cost account,
        // the header storage orgs when any are chosen, isupdate "0" and source "A". Returns null
        // when org or cost account is empty. Reload, save, clear, the update checks and the update
        // itself all use it, so save replaces the same records that reload shows.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) return null;
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) return null;

        QFilter filter = new QFilter("org", "=", org.getLong("id"));
        filter.and("costaccount", "=", costAccount.getLong("id"));
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection) this.getModel().getValue("storageorg");
        List<Long> storageOrgIds = new ArrayList<>(storageOrgs.size());
        storageOrgs.forEach(p -> storageOrgIds.add(p.getDynamicObject("fbasedataid").getLong("id")));
        if (!CadEmptyUtils.isEmpty(storageOrgIds)) {
            filter.and("storageorg", "in", storageOrgIds);
        }
        filter.and("isupdate", "=", "0");
        filter.and("source", "=", "A");

        return filter;
    }

    /**
     * Rebuilds the grid from stored records. The grid is emptied first and stays empty when org or
     * cost account is missing or nothing matches the filter. Each record becomes a parent row, its
     * entries become child rows under it, and the parent gets the sums of the children's old and
     * new prices. Source cost types, target cost types and the old-price map are fetched once for
     * all records, row writes run between beginInit and endInit, and the view is refreshed once at
     * the end.
     */
    private void reloadEntryData() {
        //清空分录，再加载数据
        this.getModel().deleteEntryData("treeentryentity");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) return;
        QFilter filter = this.getCurDataFilter();
        if (filter == null) {
            this.getView().updateView("treeentryentity");
            return;
        }
        String selectFields = "storageorg,costtype,material,configuredcode,tracknumber,keycolid,"
                + "entryentity.element,entryentity.subelement,entryentity.oldprice,entryentity.price,entryentity.nodeid,entryentity.parentnodeid";
        DynamicObject[] batModifyPrices = BusinessDataServiceHelper.load("cad_batmodifyprice",
                selectFields, new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(batModifyPrices)) {
            this.getView().updateView("treeentryentity");
            return;
        }
        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));

        // 加载源成本类型、目标成本类型及旧单价
        Map<Long, Long> orgAndCostTypes = this.getSrcCostTypes();
        // Target cost types decide which old prices apply; all of their prices are loaded in one
        // query.
        Map<Long, Long> orgTargetCostTypes = this.getTargetCostTypeIds(batModifyPrices);
        List<Long> targetCostTypeIds = new ArrayList<>(16);
        orgTargetCostTypes.values().forEach(p -> targetCostTypeIds.add(p));
        Map<String, BigDecimal> oldPrices = this.getOldPrices(targetCostTypeIds);

        // 加载所有行和子行
        this.getModel().beginInit();
        for (DynamicObject batModifyPrice : batModifyPrices) {
            int curIndex = this.getModel().createNewEntryRow("treeentryentity");
            this.getModel().setValue("material", batModifyPrice.getLong("material.id"), curIndex);
            this.getModel().setValue("configuredcode", batModifyPrice.getLong("configuredcode.id"), curIndex);
            this.getModel().setValue("tracknumber", batModifyPrice.getLong("tracknumber.id"), curIndex);
            this.getModel().setValue("keycolid", batModifyPrice.getLong("keycolid.id"), curIndex);
            this.getModel().setValue("entrystorageorg", batModifyPrice.getLong("storageorg.id"), curIndex);

            // 构造成本类型，前提：成本类型跟据核算组织和库存组织唯一，只能存在一组值
            Long costTypeId = batModifyPrice.getLong("costtype.id");
            // A record without a stored cost type takes the source cost type for its storage org
            // (multi-factory) or for the org. A multi-factory record without a storage org is left
            // without a cost type.
            if (CadEmptyUtils.isEmpty(costTypeId)) {
                if (isOrgEnableMultiFactory) {
                    DynamicObject storage = batModifyPrice.getDynamicObject("storageorg");
                    if (storage != null) {
                        this.getModel().setValue("costtype",
                                orgAndCostTypes.get(storage.getLong("id")), curIndex);
                    }
                } else {
                    this.getModel().setValue("costtype",
                            orgAndCostTypes.get(org.getLong("id")), curIndex);
                }
            } else {
                this.getModel().setValue("costtype", costTypeId, curIndex);
            }
            // Parent rows hold no element data, so those columns and the summed prices are locked.
            this.getView().setEnable(false, curIndex, "element", "subelement", "oldprice", "price");

            DynamicObjectCollection batModifyEntrys = batModifyPrice.getDynamicObjectCollection("entryentity");

            BigDecimal sumOldPrice = BigDecimal.ZERO;
            BigDecimal sumPrice = BigDecimal.ZERO;
            for (DynamicObject batModifyEntry : batModifyEntrys) {
                // insertEntryRow with the parent's index adds the new row as a child of that
                // parent.
                int subIndex = this.getModel().insertEntryRow("treeentryentity", curIndex);
                // Child rows take their dimensions from the parent, so those columns and the
                // looked-up old price are locked.
                this.getView().setEnable(false, subIndex, "material", "configuredcode",
                        "tracknumber", "entrystorageorg", "costtype", "oldprice");
                this.getModel().setValue("element", batModifyEntry.getLong("element.id"), subIndex);
                this.getModel().setValue("subelement", batModifyEntry.getLong("subelement.id"), subIndex);

                String keyCostTypeId = null;
                Long orgOrStorageOrg = 0L;
                if (isOrgEnableMultiFactory) {
                    DynamicObject storageOrg = batModifyPrice.getDynamicObject("storageorg");
                    if (storageOrg != null) {
                        orgOrStorageOrg = storageOrg.getLong("id");
                    }
                } else {
                    orgOrStorageOrg = org.getLong("id");
                }
                // When no target cost type is found for the org or storage org, keyCostTypeId
                // stays null and the key becomes "null@200@300". That key matches no price, so the
                // child gets no old price and adds nothing to the parent's sum.
                Long tarCostTypeId = orgTargetCostTypes.get(orgOrStorageOrg);
                if (!CadEmptyUtils.isEmpty(tarCostTypeId)) {
                    keyCostTypeId = String.valueOf(tarCostTypeId);
                }
                String key = keyCostTypeId + '@'
                        + batModifyPrice.getString("keycolid.id") + '@'
                        + batModifyEntry.getString("subelement.id");
                BigDecimal oldPrice = oldPrices.get(key);
                if (oldPrice != null) {
                    sumOldPrice = sumOldPrice.add(oldPrice);
                    this.getModel().setValue("oldprice", oldPrice, subIndex);
                }
                BigDecimal price = batModifyEntry.getBigDecimal("price");
                sumPrice = sumPrice.add(price);
                this.getModel().setValue("price", price, subIndex);
            }
            // Parent totals are written after all children, with missing old prices counting as
            // nothing.
            this.getModel().setValue("oldprice", sumOldPrice, curIndex);
            this.getModel().setValue("price", sumPrice, curIndex);
        }

        this.getModel().endInit();
        this.getView().updateView("treeentryentity");
        this.getView().setVisible(true, "flexpanelap", "toolbarap");
    }

    /**
     * Reads every cad_matcostinfo entry for the given cost types that is in effect now (effectdate
     * at or before now, expdate after now) and maps "costtype@keycolid@subelement" to its
     * standardcost, for example "100@200@300" to 12.50. When several rows share a key, the last
     * one read wins. Callers build their own keys the same way and look them up here.
     */
    private Map<String, BigDecimal> getOldPrices(List<Long> targetCostTypeIds) {
        Map<String, BigDecimal> result = new HashMap<>(16);
        QFilter[] filters = new QFilter[]{new QFilter("costtype", "in", targetCostTypeIds),
                new QFilter("effectdate", "<=", new Date()),
                new QFilter("expdate", ">", new Date())};
        String selectFields = "costtype,keycolid,"
                + "entryentity.subelement subelement,entryentity.standardcost standardcost";
        DynamicObjectCollection matCostInfos = QueryServiceHelper.query("cad_matcostinfo",
                selectFields, filters, null);
        for (DynamicObject matCostInfo : matCostInfos) {
            result.put(matCostInfo.getString("costtype") + '@'
                    + matCostInfo.getString("keycolid") + '@'
                    + matCostInfo.getString("subelement"), matCostInfo.getBigDecimal("standardcost"));
        }
        return result;
    }

    /**
     * Shows the row-level storage org column only when getEntryStorageOrg returns null, that is,
     * for a multi-factory org whose header has none or several storage orgs chosen.
     */
    private void initEntryStorageOrg() {
        Long storageOrgId = this.getEntryStorageOrg();

        // 只有单库存组织，明细库存组织隐藏；多库存组织，明细有库存组织列，
        // 不过需要注意，核算组织不允许多工厂，仅存在一个库存组织时，取库存组织
        this.getView().setVisible(storageOrgId == null, "entrystorageorg");
    }

    /**
     * Returns the cost type of the active cost-type record for the cost account, matched on the
     * storage org (multi-factory) or on the org. Returns 0 when a multi-factory org's storage org
     * is empty, org or cost account is missing, or nothing matches. With several matches, the last
     * row read wins.
     */
    private Long getTargetCostTypeId(Long storageOrgId) {
        Long result = 0L;
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return result;
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            return result;
        }
        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        // A multi-factory org needs a storage org to find its cost type, so 0 comes back at once
        // without a query.
        if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(storageOrgId)) return result;
        Date date = TimeServiceHelper.now();
        if (isOrgEnableMultiFactory) {
            QFilter[] filters = new QFilter[]{
                    new QFilter("costaccount", "=", costAccount.getLong("id")),
                    new QFilter("storageorgunit", "=", storageOrgId),
                    new QFilter("bizstatus", "=", "1"),
                    new QFilter("effectdate", "<=", date),
                    new QFilter("invaliddate", ">", date)};

            DataSet orgCostTypes = QueryServiceHelper.queryDataSet("getTargetCostTypes",
                    "cal_bd_costtypeorg", "costtype", filters, null);
            for (Row row : orgCostTypes) {
                result = row.getLong("costtype");
            }
            // The DataSet is closed once it has been read.
            orgCostTypes.close();
        } else {
            QFilter[] filters = new QFilter[]{
                    new QFilter("costaccount", "=", costAccount.getLong("id")),
                    new QFilter("calorg", "=", org.getLong("id")),
                    new QFilter("bizstatus", "=", "1"),
                    new QFilter("effectdate", "<=", date),
                    new QFilter("invaliddate", ">", date)};

            DataSet orgCostTypes = QueryServiceHelper.queryDataSet("getTargetCostTypes",
                    "cal_bd_costtypeorg", "costtype", filters, null);
            for (Row row : orgCostTypes) {
                result = row.getLong("costtype");
            }
            orgCostTypes.close();
        }
        return result;
    }

    /**
     * Maps each storage org (multi-factory) or the org itself (otherwise) to the cost type of its
     * active cal_bd_costtypeorg row for the current cost account, with one query covering all
     * loaded records. If several rows share a key, the later one overwrites. Empty input, a
     * missing org or cost account, or records without storage orgs give an empty map.
     */
    private Map<Long, Long> getTargetCostTypeIds(DynamicObject[] batModifyPrices) {
        Map<Long, Long> result = new HashMap<>(batModifyPrices.length);
        if (CadEmptyUtils.isEmpty(batModifyPrices)) return result;
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return result;
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            return result;
        }
        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        Date date = TimeServiceHelper.now();
        if (isOrgEnableMultiFactory) {
            Set<Long> storageOrgIds = new HashSet<>(16);
            for (DynamicObject batModifyPrice : batModifyPrices) {
                DynamicObject storageOrg = batModifyPrice.getDynamicObject("storageorg");
                if (storageOrg != null)
                    storageOrgIds.add(storageOrg.getLong("id"));
            }
            if (CadEmptyUtils.isEmpty(storageOrgIds)) return result;
            // 核算组织为多工厂的
            QFilter[] filters = new QFilter[]{
                    new QFilter("costaccount", "=", costAccount.getLong("id")),
                    new QFilter("storageorgunit", "in", storageOrgIds),
                    new QFilter("bizstatus", "=", "1"),
                    new QFilter("effectdate", "<=", date),
                    new QFilter("invaliddate", ">", date)};
            DataSet orgCostTypes = QueryServiceHelper.queryDataSet("getTargetCostTypes",
                    "cal_bd_costtypeorg", "storageorgunit,costtype", filters, null);
            for (Row row : orgCostTypes) {
                result.put(row.getLong("storageorgunit"), row.getLong("costtype"));
            }
            orgCostTypes.close();
        } else {
            // 核算组织为非多工厂的
            QFilter[] filters = new QFilter[]{
                    new QFilter("costaccount", "=", costAccount.getLong("id")),
                    new QFilter("calorg", "=", org.getLong("id")),
                    new QFilter("bizstatus", "=", "1"),
                    new QFilter("effectdate", "<=", date),
                    new QFilter("invaliddate", ">", date)};
            DataSet orgCostTypes = QueryServiceHelper.queryDataSet("getTargetCostTypes",
                    "cal_bd_costtypeorg", "calorg,costtype", filters, null);
            for (Row row : orgCostTypes) {
                result.put(row.getLong("calorg"), row.getLong("costtype"));
            }
            orgCostTypes.close();
        }

        return result;
    }

    /**
     * 源核算组织，库存组织，成本类型对应关系
     */
    private Map<Long, Long> getSrcCostTypes() {
        // Maps each storage org (multi-factory) or the org itself to a source cost type. Active
        // cal_bd_costtypeorg rows give the cost types for the cost account, and cad_costtype
        // entries of those types whose costtypeattr is "1" give the source type. The multi-factory
        // path considers the org's storage orgs from getAllToOrg plus any org chosen in grid rows.
        Map<Long, Long> result = new HashMap<>(16);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return result;
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            return result;
        }
        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (isOrgEnableMultiFactory) {
            Set<Long> storageOrgIds = new HashSet<>(16);

            // 1.先进行库存组织提取
            // 获取核算组织对应的库存组织的ID集合
            List<Long> storeOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "05", org.getLong("id"), false);
            storageOrgIds.addAll(storeOrgIds);
            // 加入列表中的库存组织
            DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys) {
                DynamicObject storageOrg = entry.getDynamicObject("entrystorageorg");
                if (storageOrg != null)
                    storageOrgIds.add(storageOrg.getLong("id"));
            }
            if (CadEmptyUtils.isEmpty(storageOrgIds)) return result;
            Date date = TimeServiceHelper.now();
            // 核算组织为多工厂的
            QFilter[] filters = new QFilter[]{
                    new QFilter("costaccount", "=", costAccount.getLong("id")),
                    new QFilter("storageorgunit", "in", storageOrgIds),
                    new QFilter("bizstatus", "=", "1"),
                    new QFilter("effectdate", "<=", date),
                    new QFilter("invaliddate", ">", date)};
            DataSet orgCostTypes = QueryServiceHelper.queryDataSet("getSrcCostTypes",
                    "cal_bd_costtypeorg", "storageorgunit,costtype targetcosttypeid", filters, null);
            // The ids are read from a copy so that orgCostTypes itself stays unread for the join
            // below.
            DataSet newOrgCostTypes = orgCostTypes.copy();
            List<Long> tarCostTypeIds = new ArrayList<>(16);
            for (Row row : newOrgCostTypes) {
                tarCostTypeIds.add(row.getLong("targetcosttypeid"));
            }
            newOrgCostTypes.close();
            if (CadEmptyUtils.isEmpty(tarCostTypeIds)) {
                orgCostTypes.close();
                return result;
            }
            filters = new QFilter[]{
                    new QFilter("id", "in", tarCostTypeIds),
                    new QFilter("costtypeentry.costtypeattr", "=", "1")
            };
            DataSet costTypes = QueryServiceHelper.queryDataSet("getTarCostType",
                    "cad_costtype", "id targetcosttypeid,costtypeentry.costtype srccosttypeid", filters, null);

            // The left join keeps each storage org even when its cost type has no matching
            // cad_costtype entry; with several matches for one storage org, the last one read
            // stays.
            DataSet allData = orgCostTypes.leftJoin(costTypes).on("targetcosttypeid", "targetcosttypeid")
                    .select(orgCostTypes.getRowMeta().getFieldNames(), new String[] {"srccosttypeid"}).finish();
            for (Row row : allData) {
                result.put(row.getLong("storageorgunit"), row.getLong("srccosttypeid"));
            }
            allData.close();
        } else {
            // 核算组织为非多工厂的
            Date date = TimeServiceHelper.now();
            QFilter[] filters = new QFilter[]{
                    new QFilter("costaccount", "=", costAccount.getLong("id")),
                    new QFilter("calorg", "=", org.getLong("id")),
                    new QFilter("bizstatus", "=", "1"),
                    new QFilter("effectdate", "<=", date),
                    new QFilter("invaliddate", ">", date)};
            DataSet orgCostTypes = QueryServiceHelper.queryDataSet("getTargetCostTypes",
                    "cal_bd_costtypeorg", "costtype targetcosttypeid", filters, null);
            List<Long> tarCostTypeIds = new ArrayList<>(16);
            for (Row row : orgCostTypes) {
                tarCostTypeIds.add(row.getLong("targetcosttypeid"));
            }
            orgCostTypes.close();
            if (CadEmptyUtils.isEmpty(tarCostTypeIds)) {
                return result;
            }
            filters = new QFilter[]{
                    new QFilter("id", "in", tarCostTypeIds),
                    new QFilter("costtypeentry.costtypeattr", "=", "1")
            };
            DataSet costTypes = QueryServiceHelper.queryDataSet("getTarCostType",
                    "cad_costtype", "id targetcosttypeid,costtypeentry.costtype srccosttypeid", filters, null);
            for (Row row : costTypes) {
                // Every row maps the same org key, so with several source cost types the last one
                // read is kept.
                result.put(org.getLong("id"), row.getLong("srccosttypeid"));
            }
            costTypes.close();
        }

        return result;
    }

    /**
     * 获取以库存组织为维度数据
     */
    private Long getEntryStorageOrg() {
        // Gives one of three results that callers tell apart. Null means org is empty or a
        // multi-factory header has zero or several storage orgs, so each row carries its own. A
        // single id means exactly one storage org is chosen. 0 means the org is not multi-factory.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) return null;
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection) this.getModel().getValue("storageorg");
        List<Long> storageOrgIds = new ArrayList<>(1);
        if (!CadEmptyUtils.isEmpty(storageOrgs)) {
            storageOrgs.forEach(p -> storageOrgIds.add(p.getDynamicObject("fbasedataid").getLong("id")));
        }
        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (isOrgEnableMultiFactory) {
            if (storageOrgIds.size() == 1) {
                return storageOrgIds.get(0);
            } else {
                return null;
            }
        } else {
            return 0L;
        }
    }

    /**
     * Runs an update for the given period. The grid is cleaned and checked as for save and then
     * saved, because the update service reads the stored records through getCurDataFilter. The
     * target cost types of those records are checked for an update lock,
     * BatModifyCostUpdateService performs the update, and the grid is reloaded.
     */
    private void doUpdate(Long periodId, boolean isUpdateWizard) {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        // An empty grid returns before anything is checked or saved.
        if (CadEmptyUtils.isEmpty(entrys)) return;
        //删除空白行
        this.deleteSubEntryEmptyRows();
        String repeatMsg = this.volidate();
        if (!CadEmptyUtils.isEmpty(repeatMsg)) {
            this.getView().showMessage(repeatMsg);
            return;
        }
        String msg = this.checkData();
        if (!CadEmptyUtils.isEmpty(msg)) {
            this.getView().showMessage(msg);
            return;
        }
        if (!this.saveDataToBill()) {
            return;
        }
        List<Long> updateBillIds = new ArrayList<>(10);
        boolean updated = false;
        QFilter filter = this.getCurDataFilter();
        try {
            // 1.检查更新加锁
            Set<Long> tarCostTypeIds = this.getTarCostTypeIds(filter);
            // A non-empty lock message is shown and stops the update before the service is called.
            String lockErr = CalcMutexHelper.checkXMutex("update", tarCostTypeIds);
            if (kd.bos.util.StringUtils.isNotEmpty(lockErr)) {
                this.getView().showErrorNotification(lockErr);
                return;
            }

            BatModifyCostUpdateService batModifyCostUpdateService = new BatModifyCostUpdateService();
            updateBillIds.addAll(batModifyCostUpdateService.doUpdateByModifyCost(
                    this.getView(), filter, periodId, isUpdateWizard));
            updated = true;

            this.reloadEntryData();
        } catch (Exception e) {
            // Failures are shown as a tip and logged; updated stays false, so the finally block
            // reports nothing more.
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("更新失败：%s。", "BatModifyCostEditPlugin_20", "macc-cad-formplugin"), e.getMessage()));
            logger.error(e);
        } finally {
            // Only a direct update that got through the service reports here: bills still
            // unfinished are listed, otherwise success is shown. Wizard runs report nothing here.
            if (!isUpdateWizard && updated) {
                String updateFailBillMsg = this.getUpdateFailBillMsg(updateBillIds);
                if (!CadEmptyUtils.isEmpty(updateFailBillMsg)) {
                    this.getView().showTipNotification(updateFailBillMsg);
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。",
                            "BatModifyCostEditPlugin_21", "macc-cad-formplugin"));
                }
            }
        }
    }

    /**
     * Finds the target cost types of the stored records by left-joining their org, cost account
     * and storage org onto every active cal_bd_costtypeorg row, matched on calorg, costaccount and
     * storageorgunit. The result feeds the lock check.
     */
    private Set<Long> getTarCostTypeIds(QFilter filter) {
        QFilter[] filters = new QFilter[]{filter};
        // 当前单据的核算组织、成本账簿、库存组织
        DataSet batModifyPriceDataSet = QueryServiceHelper.queryDataSet("BatModifyCostEditPlugin.getTarCostTypeIds",
                "cad_batmodifyprice", "org,costaccount,storageorg", filters, null);
        // 有效的组织成本类型
        Date date = TimeServiceHelper.now();
        filters = new QFilter[]{
                new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date),
                new QFilter("invaliddate", ">", date)
        };
        DataSet orgCostTypeDataSet = QueryServiceHelper.queryDataSet("BatModifyCostEditPlugin.getTarCostTypeIds",
                "cal_bd_costtypeorg", "calorg,costaccount,storageorgunit,costtype", filters, null);

        DataSet data = batModifyPriceDataSet.leftJoin(orgCostTypeDataSet)
                .on("org", "calorg")
                .on("costaccount", "costaccount")
                .on("storageorg", "storageorgunit")
                .select(batModifyPriceDataSet.getRowMeta().getFieldNames(),
                        new String[] {"costtype targetcosttype"})
                .finish();
        // Rows whose targetcosttype is 0 are dropped; the set removes duplicates.
        data = data.filter("targetcosttype != 0L");
        Set<Long> tarCostTypeIds = new HashSet<>(10);
        while (data.hasNext()) {
            Row row = data.next();
            Long targetCostType = row.getLong("targetcosttype");
            tarCostTypeIds.add(targetCostType);
        }
        data.close();
        return tarCostTypeIds;
    }

    /**
     * Lists the bill numbers among the given cad_costupdatenew ids whose updatestatus is still
     * "N", joined by '、' as in "A001、A002", inside a localized message. Empty bill numbers are
     * skipped, and the result is an empty string when none remain.
     */
    private String getUpdateFailBillMsg(List<Long> updateBillIds) {
        DataSet dataSet = QueryServiceHelper.queryDataSet("doUpdateByModifyCost",
                "cad_costupdatenew", "billno",
                new QFilter[]{
                        new QFilter("id", "in", updateBillIds),
                        new QFilter("updatestatus", "=", "N")},
                null);
        String billNoStr = "";
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String billno = row.getString("billno");
            if (CadEmptyUtils.isEmpty(billno)) continue;
            if (CadEmptyUtils.isEmpty(billNoStr)) {
                billNoStr = billno;
            } else {
                billNoStr = billNoStr + '、' + billno;
            }
        }
        dataSet.close();
        if (CadEmptyUtils.isEmpty(billNoStr)) {
            return "";
        }
        String msg = ResManager.loadKDString("更新申请单“%s”未完成更新，请查看更新报告。",
                "BatModifyCostEditPlugin_22", "macc-cad-formplugin");
        return String.format(msg, billNoStr);
    }

    /**
     * Looks up the element of a subelement in cad_elementdetail through the cached loader; 0 means
     * no mapping, which callers use to clear the element.
     */
    private long getElement(Long subElementId) {
        QFilter filter = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = BusinessDataServiceHelper.loadSingleFromCache(
                "cad_elementdetail", "element", new QFilter[]{filter});
        return dySubElement != null ? dySubElement.getLong("element.id") : 0L;
    }

    /**
     * 获取物料默认的成本要素及子要素
     */
    private Long[] getSubElementIdbyMaterial(Long materialId, Long orgId) {
        // Callers read index 0 as the element id and index 1 as the subelement id; the result is
        // null when the material has no default pair.
        Set<Long> matIds = new HashSet<>();
        matIds.add(materialId);
        // 获取默认子要素
        Map<Long, Long[]> matToSubEleMap = ElementHelper.getDefSubEles(orgId, matIds);
        return matToSubEleMap.get(materialId);
    }

    /**
     * 引入后增加数据处理
     */
    private void dealImportData() {
        // Completes the records just written by the import. It loads every record for the org and
        // cost account with isupdate "0" and source "A", without the header storage-org condition,
        // and fills org, cost account, currency, storage org, cost type and keycol. Records
        // without entries get one default subelement entry and amount 0; otherwise entries lacking
        // a subelement are dropped and the rest get their element and amount recomputed. The
        // records are then updated and the grid reloaded, and any failure is logged and shown as
        // one general message.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) return;
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) return;
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", org.getLong("id")),
                new QFilter("costaccount", "=", costAccount.getLong("id")),
                new QFilter("isupdate", "=", "0"),
                new QFilter("source", "=", "A")
        };
        DynamicObject[] batModifyPrices = BusinessDataServiceHelper.load("cad_batmodifyprice",
                "org,storageorg,costtype,costaccount,currency,material,configuredcode,tracknumber,amount,keycol,keycolid,entryentity.element,entryentity.subelement,entryentity.price",
                filters);
        if (batModifyPrices.length == 0) return;
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        Long currencyId = CalcRptHelper.getCurrency(costAccount);
        Long storageOrgId = this.getEntryStorageOrg();

        // 获取核算组织对应的库存组织的ID集合，存在多库存组织情况
        List<Long> storeOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId, false);
        Map<Object, DynamicObject> mapStorageOrgs = null;
        if (!CadEmptyUtils.isEmpty(storeOrgIds)) {
            mapStorageOrgs = BusinessDataServiceHelper.loadFromCache(
                    storeOrgIds.toArray(), "bos_org");
        }


        List<Long> delEntryIds = new ArrayList<>(16);
        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        // 加载源成本类型
        Map<Long, Long> orgAndCostTypes = this.getSrcCostTypes();
        for (DynamicObject batModifyPrice : batModifyPrices) {
            batModifyPrice.set("org", orgId);
            batModifyPrice.set("costaccount", costAccountId);
            batModifyPrice.set("currency", currencyId);
            DynamicObject storageOrg = batModifyPrice.getDynamicObject("storageorg");
            if (storageOrg == null) {
                // A record that already has a storage org keeps it. Otherwise, a null from
                // getEntryStorageOrg means there is no single header storage org, so every org
                // from getAllToOrg is set in turn and the last one in the map's iteration order
                // remains. A single header storage org is used as given, and 0, for orgs that are
                // not multi-factory, leaves storageorg empty.
                if (storageOrgId == null) {
                    // 多库存组织，给库存组织赋默认值
                    if (mapStorageOrgs != null) {
                        Collection<DynamicObject> mapStorages = mapStorageOrgs.values();
                        for (DynamicObject mapStorage : mapStorages) {
                            batModifyPrice.set("storageorg", mapStorage.getLong("id"));
                        }
                    }
                } else if (storageOrgId != 0 && storageOrgId > 0) {
                    // 单库存组织赋指定的库存组织
                    batModifyPrice.set("storageorg", storageOrgId);
                }
            }
            // Cost type follows the same source map as on screen: storage org for multi-factory
            // orgs, org otherwise. A Long appears when storageorg was just set above, while a
            // loaded record holds a DynamicObject.
            if (isOrgEnableMultiFactory) {
                // 1.成本类型，库存组织的值可能是动态对象或long型，需要区分
                if (batModifyPrice.get("storageorg") instanceof DynamicObject) {
                    DynamicObject storage = batModifyPrice.getDynamicObject("storageorg");
                    if (storage != null) {
                        batModifyPrice.set("costtype",
                                orgAndCostTypes.get(storage.getLong("id")));
                    }
                } else if (batModifyPrice.get("storageorg") instanceof Long) {
                    batModifyPrice.set("costtype",
                            orgAndCostTypes.get(batModifyPrice.getLong("storageorg")));
                }
            } else {
                batModifyPrice.set("costtype",
                        orgAndCostTypes.get(org.getLong("id")));
            }

            // 2.构造统一键
            Map<String,Object> values = new HashMap<>(7);
            values.put("material", batModifyPrice.getLong("material.id"));
            values.put("configuredcode", batModifyPrice.getLong("configuredcode.id"));
            values.put("tracknumber", batModifyPrice.getLong("tracknumber.id"));
            Keycol keyCol = CalcKeyHelper.getCalcKey(values, new ArrayList<>(1), true);
            batModifyPrice.set("keycol", keyCol.getKeycol());
            batModifyPrice.set("keycolid", keyCol.getId());
            // Both the reference and its raw id column are set to the keycol id.
            batModifyPrice.set("keycolid_id", keyCol.getId());
            // 3.检查分录，没有分录的，增加一行默认子要素，汇总零
            DynamicObjectCollection entrys = batModifyPrice.getDynamicObjectCollection("entryentity");
            if (CadEmptyUtils.isEmpty(entrys)) {
                DynamicObject entry = entrys.addNew();
                Long[] eleArr = this.getSubElementIdbyMaterial(batModifyPrice.getLong(
                        "material.id"), orgId);
                if (!CadEmptyUtils.isEmpty(eleArr)) {
                    entry.set("subelement", eleArr[1]);
                    entry.set("element", eleArr[0]);
                }
                batModifyPrice.set("amount", BigDecimal.ZERO);
            } else {
                BigDecimal sumAmount = BigDecimal.ZERO;
                for (DynamicObject entry : entrys) {
                    // Entries without a subelement are left out of the amount and queued for
                    // deletion by entry id.
                    if (CadEmptyUtils.isEmpty(entry.getLong("subelement.id"))) {
                        delEntryIds.add(entry.getLong("id"));
                        continue;
                    }
                    long subelement = entry.getLong("subelement.id");
                    Long elementId = this.getElement(subelement);
                    if (CadEmptyUtils.isEmpty(elementId)) {
                        entry.set("element", null);
                    } else {
                        entry.set("element", elementId);
                    }
                    BigDecimal price = entry.getBigDecimal("price");
                    sumAmount = sumAmount.add(price);
                }
                batModifyPrice.set("amount", sumAmount);
            }
        }
        try {
            // The records are updated with the empty entries still present, and only then are
            // those entries removed by a batch SQL delete on the "cal" route, one parameter set
            // per entry id.
            SaveServiceHelper.update(batModifyPrices);
            if (!CadEmptyUtils.isEmpty(delEntryIds)) {
                List<Object[]> params = new ArrayList<>(16);
                String sql = "DELETE FROM T_CAD_BATMODIFYPRICEENTRY WHERE FENTRYID = ?";
                for (Long delEntryId : delEntryIds) {
                    Object[] param = {new SqlParameter(
                            ":FENTRYID", java.sql.Types.BIGINT, delEntryId)};
                    params.add(param);
                }
                if (!params.isEmpty()) {
                    DB.executeBatch(DBRoute.of("cal"), sql, params);
                }
            }
            this.reloadEntryData();
        } catch (Exception ex) {
            logger.error(ex);
            this.getView().showMessage(ResManager.loadKDString("引入后处理数据存在异常。",
                    "BatModifyCostEditPlugin_23", "macc-cad-formplugin"));
            logger.info("引入后处理数据存在异常：{}", ex.getMessage());
        }
    }

    /**
     * 期间选择返回后执行更新
     */
    private void doUpdate(ClosedCallBackEvent closedCallBackEvent) {
        // Reads the period id and the chosen mode returned by the period form; any operatekey
        // other than "directupdate" runs in wizard mode.
        Map<String, Object> returns = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (CadEmptyUtils.isEmpty(returns)) return;

        Long periodId = (Long) returns.get("periodid");
        boolean isUpdateWizard = true;
        String way = (String) returns.get("operatekey");
        if ("updatewizard".equals(way)) {
            // 更新向导
            isUpdateWizard =  true;
        } else if ("directupdate".equals(way)) {
            // 直接更新
            isUpdateWizard =  false;
        }

        this.doUpdate(periodId, isUpdateWizard);
    }

    /**
     * 清空操作
     */
    private void clear() {
        // 1.删除数据库数据
        QFilter filter = this.getCurDataFilter();
        // Every stored record matching getCurDataFilter is deleted; without org or cost account
        // there is no filter and only the grid is emptied.
        if (filter != null) {
            DeleteServiceHelper.delete("cad_batmodifyprice", new QFilter[]{filter});
        }

        // 2.清空分录
        this.getModel().deleteEntryData("treeentryentity");
        this.getView().updateView("treeentryentity");
    }

    /**
     * 根据是否按期更新弹出期间选择界面或直接执行更新
     */
    private void showFormByPeriod(String operateKey, BeforeDoOperationEventArgs args) {

        // Guards both update operations and cancels with a message at the first failing check:
        // update permission, org, cost account, a non-empty grid, a cost type on every row that
        // has a material, no unfinished update bills for these cost types and keys, and no
        // duplicate rows. Periodic updates open the period picker, whose callback runs the update.
        // Otherwise the update runs at once with period 0, in wizard mode when the operation is
        // "updatewizard".
        boolean flag = CostUpdateHelper.hasUpdatePerm("cad_batmodifypricerpt");
        if (!flag) {
            this.getView().showTipNotification(ResManager.loadKDString("无该功能操作权限，请联系管理员。",
                    "BatModifyCostEditPlugin_24", "macc-cad-formplugin"));
            args.setCancel(true);
            return;
        }

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                    "BatModifyCostEditPlugin_25", "macc-cad-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“成本账簿”。",
                    "BatModifyCostEditPlugin_26", "macc-cad-formplugin"));
            args.setCancel(true);
            return;
        }
        // 先判断当前页面填写的数据 是否存在成本类型为空，并提示。
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        if (CadEmptyUtils.isEmpty(entrys)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写数据。",
                    "BatModifyCostEditPlugin_27", "macc-cad-formplugin"));
            args.setCancel(true);
            return;
        }
        for (DynamicObject entry : entrys) {
            long material = entry.getLong("material.id");
            long costtype = entry.getLong("costtype.id");
            if (!CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(costtype)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“成本类型”。",
                        "BatModifyCostEditPlugin_28", "macc-cad-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        String tipMsg = this.haveUpdateBill();
        if (!CadEmptyUtils.isEmpty(tipMsg)) {
            this.getView().showMessage(tipMsg);
            args.setCancel(true);
            return;
        }

        String repeatMsg = this.volidate();
        if (!CadEmptyUtils.isEmpty(repeatMsg)) {
            this.getView().showMessage(repeatMsg);
            args.setCancel(true);
            return;
        }

        Boolean updateByPeriod = CostUpdateHelper.isUpdateByPeriod(
                Long.valueOf(org.getLong("id")), Long.valueOf(costAccount.getLong("id")));

        if (updateByPeriod) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cad_batmodifyperiod");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("operatekey", operateKey);
            formShowParameter.setCustomParam("org", org.getLong("id"));
            formShowParameter.setCustomParam("costaccount", costAccount.getLong("id"));

            formShowParameter.setCloseCallBack(new CloseCallBack(this, "batmodifyprice_period"));
            this.getView().showForm(formShowParameter);
        } else {
            boolean isUpdateWizard = "updatewizard".equals(operateKey);
            this.doUpdate(Long.valueOf(0L), isUpdateWizard);
        }
    }

    /**
     * Returns a message naming unfinished update bills that clash with this screen, or null.
     * Nothing is checked when no stored records match the filter. A clash is an unfinished
     * cad_costupdatenew bill (updatestatus "N") whose source cost type appears in the grid and
     * whose entry key, built from seven dimensions, equals a keycol id in the grid. Unfinished
     * bills with the same target cost types and iscalccurlevel false are then added as well.
     */
    private String haveUpdateBill() {
        QFilter filter = this.getCurDataFilter();
        DynamicObjectCollection batModifys = QueryServiceHelper.query(
                "cad_batmodifyprice", "id", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(batModifys)) {
            return null;
        }

        // 1.获取分录的成本类型，统一键ID
        Set<Long> costTypes = new HashSet<>(10);
        Set<Long> keycolIds = new HashSet<>(10);
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : entrys) {
            long costtype = entry.getLong("costtype.id");
            if (!CadEmptyUtils.isEmpty(costtype)) {
                costTypes.add(costtype);
            }
            // keycolid is filled only on rows loaded by reloadEntryData; rows added since then
            // contribute no key.
            long keycolid = entry.getLong("keycolid.id");
            if (!CadEmptyUtils.isEmpty(keycolid)) {
                keycolIds.add(keycolid);
            }
        }

        // 2.获取源成本类型为costTypes集合的未完成更新申请单，及对应物料的维度取值，用于构造统一键
        QFilter[] filters = new QFilter[] {
                new QFilter("srccosttype", "in", costTypes),
                new QFilter("updatestatus", "=", "N")
        };
        String selectFields = "billno,targetcosttype,"
                + "entryentity.material material,entryentity.matversion matversion,entryentity.auxprop auxprop,"
                + "entryentity.project project,entryentity.configuredcode configuredcode,"
                + "entryentity.tracknumber tracknumber,entryentity.lot lot";
        DynamicObjectCollection updateBills = QueryServiceHelper.query("cad_costupdatenew",
                selectFields, filters);
        if (CadEmptyUtils.isEmpty(updateBills)) {
            return null;
        }

        Map<String,Object> values = new HashMap<>(7);
        Set<Long> targetCostTypeIds = new HashSet<>(16);
        Set<String> billNos = new HashSet<>(16);
        for (DynamicObject updateBill : updateBills) {
            Long matId = updateBill.getLong("material");
            // Entries without a material are skipped, and the values map is cleared and reused for
            // each entry.
            if (CadEmptyUtils.isEmpty(matId)) continue;
            values.clear();
            values.put("material", updateBill.getLong("material"));
            values.put("matvers", updateBill.getLong("matversion"));
            values.put("auxproperty", updateBill.getLong("auxprop"));
            values.put("project", updateBill.getLong("project"));
            values.put("tracknumber", updateBill.getLong("tracknumber"));
            values.put("configuredcode", updateBill.getLong("configuredcode"));
            values.put("lot", updateBill.getString("lot"));
            // This key uses seven dimensions and passes false as the last argument; only ids equal
            // to a grid keycol id count.
            Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), false).getId();
            if (keycolIds.contains(keyColId)) {
                targetCostTypeIds.add(updateBill.getLong("targetcosttype"));
                billNos.add(updateBill.getString("billno"));
            }
        }
        if (!CadEmptyUtils.isEmpty(targetCostTypeIds)) {
            filters = new QFilter[] {
                    new QFilter("targetcosttype", "in", targetCostTypeIds),
                    new QFilter("iscalccurlevel", "=", false),
                    new QFilter("updatestatus", "=", 'N')
            };
            updateBills = QueryServiceHelper.query("cad_costupdatenew", "billno", filters);
            for (DynamicObject updateBill : updateBills) {
                billNos.add(updateBill.getString("billno"));
            }
        }

        if (CadEmptyUtils.isEmpty(billNos)) {
            return null;
        }
        // Bill numbers are unique within the set and joined with '、'.
        return String.format(ResManager.loadKDString("本次更新中存在未完成的更新申请单：%s，请删除后再进行此操作。",
                "BatModifyCostEditPlugin_29", "macc-cad-formplugin"), String.join("、", billNos));
    }

    /**
     * 跳转更新报告
     */
    private void showUpdateReport() {
        // Opens the update report list in a new tab, filtered by the target cost types of the
        // current cost account: for multi-factory orgs those of the header storage orgs, for other
        // orgs those of the org itself. Org and cost account must be chosen first.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                    "BatModifyCostEditPlugin_25", "macc-cad-formplugin"));
            return;
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“成本账簿”。",
                    "BatModifyCostEditPlugin_26", "macc-cad-formplugin"));
            return;
        }
        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        List<Long> targetCostTypeIds = new ArrayList<>(16);
        Date date = TimeServiceHelper.now();
        if (isOrgEnableMultiFactory) {
            DynamicObjectCollection storageOrgs = (DynamicObjectCollection) this.getModel().getValue("storageorg");
            // Header storage orgs narrow the cost types; with none selected, the filter array
            // below holds null in place of the storage-org condition.
            List<Long> storageOrgIds = new ArrayList<>(storageOrgs.size());
            storageOrgs.forEach(p -> storageOrgIds.add(p.getDynamicObject("fbasedataid").getLong("id")));

            // 核算组织为多工厂的
            QFilter[] filters = new QFilter[]{
                    new QFilter("costaccount", "=", costAccount.getLong("id")),
                    CadEmptyUtils.isEmpty(storageOrgIds) ? null : new QFilter("storageorgunit", "in", storageOrgIds),
                    new QFilter("bizstatus", "=", "1"),
                    new QFilter("effectdate", "<=", date),
                    new QFilter("invaliddate", ">", date)};
            DataSet orgCostTypes = QueryServiceHelper.queryDataSet("getTargetCostTypes",
                    "cal_bd_costtypeorg", "costtype", filters, null);
            for (Row row : orgCostTypes) {
                targetCostTypeIds.add(row.getLong("costtype"));
            }
            orgCostTypes.close();
        } else {
            // 核算组织为非多工厂的
            QFilter[] filters = new QFilter[]{
                    new QFilter("costaccount", "=", costAccount.getLong("id")),
                    new QFilter("calorg", "=", org.getLong("id")),
                    new QFilter("bizstatus", "=", "1"),
                    new QFilter("effectdate", "<=", date),
                    new QFilter("invaliddate", ">", date)};
            DataSet orgCostTypes = QueryServiceHelper.queryDataSet("getTargetCostTypes",
                    "cal_bd_costtypeorg", "costtype", filters, null);
            for (Row row : orgCostTypes) {
                targetCostTypeIds.add(row.getLong("costtype"));
            }
            orgCostTypes.close();
        }

        // The list opens cad_calctaskrecord through bos_list and passes source "update", the
        // current user id and the cost type ids as custom parameters.
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cad_calctaskrecord");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("source", "update");
        param.setCustomParam("userid", RequestContext.getOrCreate().getCurrUserId());
        param.setCustomParam("targetcosttypeids", targetCostTypeIds);
        param.setCaption(ResManager.loadKDString("更新报告",
                "BatModifyCostEditPlugin_30", "macc-cad-formplugin"));
        param.setHasRight(true);
        this.getView().showForm(param);
    }

    /**
     * Fetches the export layout for the form and template from the platform's MetadataService in
     * the given app and writes the header rows to the sheet. A reply starting with "[" is read as
     * an array and its first layout is used; any other reply is parsed as a single layout.
     * writeHeader is called whatever the result, and the layout, possibly null, is returned.
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId, Object template, Object extendData) {
        ExportWriterFormat format = null;
        String exportJSon = (String)DispatchServiceHelper.invokeBOSServiceByAppId(routeAppId, "MetadataService", "getExportWriter", new Object[]{formId, template, "", extendData});
        if (!StringUtils.isEmpty(exportJSon) && exportJSon.startsWith("[")) {
            List<ExportWriterFormat> formatArr = JSONArray.parseArray(exportJSon, ExportWriterFormat.class);
            if (formatArr != null && formatArr.size() > 0) {
                format = (ExportWriterFormat)formatArr.get(0);
            }
        } else {
            format = JSONObject.parseObject(exportJSon, ExportWriterFormat.class);
        }

        ExportWriter.writeHeader(wb, sheet, styles, format);

        return format;
    }

    /**
     * Copies one base-data reference from a grid row to an export object by number. An empty
     * number sets nothing, and a number already in cacheMap reuses that object. Otherwise a new
     * object of entityName gets the number and, when rowNameProp is given, the name, and is
     * cached. The cache key is the number only, so later rows with the same number get the name
     * seen first.
     */
    private void setEntryDynamicObjValue(DynamicObject rowData, DynamicObject exportRow, String rowProp,
                                         String rowNameProp, String entityName, String setProp, Map<String, DynamicObject> cacheMap) {
        String rowPropValue = rowData.getString(rowProp);
        if (StringUtils.isEmpty(rowPropValue)) return;
        DynamicObject cacheMapValue = cacheMap.get(rowPropValue);
        if (cacheMapValue != null) {
            exportRow.set(setProp, cacheMapValue);
        } else {
            DynamicObject entityObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            entityObj.set("number", rowPropValue);
            if (rowNameProp != null) {
                String rowPropNameValue = rowData.getString(rowNameProp);
                entityObj.set("name", rowPropNameValue);
            }
            exportRow.set(setProp, entityObj);
            cacheMap.put(rowPropValue, entityObj);
        }
    }

    /**
     * Writes the workbook to memory, hands the bytes to the temporary file cache under fileName
     * and returns the URL it issues. Both in-memory streams are closed in finally, also when
     * writing fails.
     */
    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String url = "";

        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }

            if (inStream != null) {
                inStream.close();
            }

        }

        return url;
    }

    /**
     * Returns all missing or invalid values as one concatenated message, or an empty string when
     * everything passes; an empty grid gives its own message. Parent rows need a material, a
     * storage org when rows carry their own (getEntryStorageOrg null), and a price not below 0.
     * Child rows need element, subelement and a price, and are described by the last parent row
     * seen, so children must follow their parent in grid order.
     */
    private String checkData() {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        if (CadEmptyUtils.isEmpty(entrys)) {
            return ResManager.loadKDString("分录数据为空，不能保存。",
                    "BatModifyCostEditPlugin_31", "macc-cad-formplugin");
        }

        int parentIndex = 0;
        int i = 0;
        Long storageOrgId = this.getEntryStorageOrg();

        StringBuilder sb = new StringBuilder();
        for (DynamicObject entry : entrys) {
            i++;
            Long pid = entry.getLong("pid");
            // i counts from 1, so a parent's index is i - 1.
            if (CadEmptyUtils.isEmpty(pid)) {
                // 父行：校验物料、库存组织及新标准成本
                parentIndex = i - 1;
                DynamicObject material = entry.getDynamicObject("material");
                String configuredCode = entry.getString("configuredcode.number");
                String trackNumber = entry.getString("tracknumber.number");
                if (material == null) {
                    sb.append(ResManager.loadKDString("“物料编码”未填写，请检查。",
                            "BatModifyCostEditPlugin_42", "macc-cad-formplugin"));
                }
                DynamicObject entryStorageOrg = entry.getDynamicObject("entrystorageorg");
                if (storageOrgId == null && CadEmptyUtils.isEmpty(entryStorageOrg)) {
                    sb.append(String.format(ResManager.loadKDString(
                            "请填写%s的“库存组织”。",
                            "BatModifyCostEditPlugin_33", "macc-cad-formplugin"),
                            this.getMatMsgInfo(entry.getString("material.number"),
                                    entry.getString("material.name"),
                                    configuredCode, trackNumber)
                    ));
                }
                BigDecimal price = entry.getBigDecimal("price");
                if (price != null && price.compareTo(BigDecimal.ZERO) < 0) {
                    sb.append(String.format(ResManager.loadKDString(
                            "%s的“新标准成本”小于0，请重新填写。",
                            "BatModifyCostEditPlugin_34", "macc-cad-formplugin"),
                            this.getMatMsgInfo(entry.getString("material.number"),
                                    entry.getString("material.name"), configuredCode, trackNumber)
                    ));
                }
                continue;
            }
            // The dimensions are read from the model at the remembered parent index, only to
            // describe the child in messages.
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", parentIndex);
            String configuredCode = "";
            if (this.getModel().getValue("configuredcode", parentIndex) != null) {
                configuredCode = ((DynamicObject) this.getModel().getValue("configuredcode", parentIndex)).getString("number");
            }
            String trackNumber = "";
            if (this.getModel().getValue("tracknumber", parentIndex) != null) {
                trackNumber = ((DynamicObject) this.getModel().getValue("tracknumber", parentIndex)).getString("number");
            }
            if (material == null) {
                sb.append(ResManager.loadKDString("“物料编码”未填写，请检查。",
                        "BatModifyCostEditPlugin_42", "macc-cad-formplugin"));
            }
            DynamicObject element = entry.getDynamicObject("element");
            if (element == null) {
                sb.append(String.format(ResManager.loadKDString(
                        "请填写%s的“成本要素编号”。",
                        "BatModifyCostEditPlugin_35", "macc-cad-formplugin"),
                        this.getMatMsgInfo(material == null ? "" : material.getString("number"),
                                material == null ? "" : material.getString("name"), configuredCode, trackNumber)
                ));
            }
            DynamicObject subElement = entry.getDynamicObject("subelement");
            if (subElement == null) {
                sb.append(String.format(ResManager.loadKDString(
                        "请填写%s的“成本子要素编码”。",
                        "BatModifyCostEditPlugin_43", "macc-cad-formplugin"),
                        this.getMatMsgInfo(material == null ? "" : material.getString("number"),
                                material == null ? "" : material.getString("name"), configuredCode, trackNumber)
                ));
            }

            BigDecimal price = entry.getBigDecimal("price");
            if (price == null) {
                sb.append(String.format(ResManager.loadKDString(
                        "请填写%s的“新标准成本”。",
                        "BatModifyCostEditPlugin_37", "macc-cad-formplugin"),
                        this.getMatMsgInfo(material == null ? "" : material.getString("number"),
                                material == null ? "" : material.getString("name"), configuredCode, trackNumber)
                ));
            }
        }
        return sb.toString();
    }

    /**
     * Builds the material label for messages, adding configured code and track number only when
     * present; an empty material number gives an empty label.
     */
    private String getMatMsgInfo(String materialNumber, String materialName, String configNumber, String trackNumber) {
        if (CadEmptyUtils.isEmpty(materialNumber)) {
            return "";
        }
        if (StringUtils.isNotEmpty(configNumber) && StringUtils.isNotEmpty(trackNumber)) {
            return String.format(ResManager.loadKDString("物料【%1$s/%2$s】配置号【%3$s】跟踪号【%4$s】",
                    "BatModifyCostEditPlugin_38", "macc-cad-formplugin"),
                    materialNumber, materialName, configNumber, trackNumber);
        } else if (StringUtils.isNotEmpty(configNumber)) {
            return String.format(ResManager.loadKDString("物料【%1$s/%2$s】配置号【%3$s】",
                    "BatModifyCostEditPlugin_39", "macc-cad-formplugin"),
                    materialNumber, materialName, configNumber);
        } else if (StringUtils.isNotEmpty(trackNumber)) {
            return String.format(ResManager.loadKDString("物料【%1$s/%2$s】跟踪号【%3$s】",
                    "BatModifyCostEditPlugin_40", "macc-cad-formplugin"),
                    materialNumber, materialName, trackNumber);
        } else {
            return String.format(ResManager.loadKDString("物料【%1$s/%2$s】",
                    "BatModifyCostEditPlugin_41", "macc-cad-formplugin"),
                    materialNumber, materialName);
        }
    }

    /**
     * Returns the index of the row whose id equals this row's pid, or -1 when no row matches.
     */
    private int getParentIndex(int rowIndex) {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        long pid = entrys.get(rowIndex).getLong("pid");
        for (int i = 0; i < entrys.size(); i++) {
            if (pid == entrys.get(i).getLong("id")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the indices of a parent row's children in ascending order, or null when the row is a
     * child or has no children.
     */
    private int[] getSubRowIndexs(int rowIndex) {
        List<Integer> subRowIndexs = new ArrayList<>(16);
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        long pid = entrys.get(rowIndex).getLong("pid");
        if (CadEmptyUtils.isEmpty(pid)) {
            long id = entrys.get(rowIndex).getLong("id");
            for (int i = 0; i < entrys.size(); i++) {
                if (id == entrys.get(i).getLong("pid")) {
                    subRowIndexs.add(i);
                }
            }
        }
        if (CadEmptyUtils.isEmpty(subRowIndexs)) return null;
        int[] result = new int[subRowIndexs.size()];
        for (int j = 0; j < subRowIndexs.size(); j++) {
            result[j] = subRowIndexs.get(j);
        }
        return result;
    }

    /**
     * 补充子要素信息
     */
    private void fillSubElementInfo(int rowIndex) {
        // Fills an empty parent row with one child per subelement that has a current standard cost
        // for its key. It stops when the row is a child, already has children, or lacks a
        // material, storage org or target cost type. Entries are matched by the prefix
        // "targetCostType@keycol@": with prefix "100@200@", the entry "100@200@300" yields
        // subelement 300 with its price as the old price. Children appear in the map's iteration
        // order.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        long pid = entrys.get(rowIndex).getLong("pid");
        if (CadEmptyUtils.isEmpty(pid)){
            Long parentId = entrys.get(rowIndex).getLong("id");
            for (int i = 0; i < entrys.size(); i++) {
                if (parentId == entrys.get(i).getLong("pid")) {
                    return;
                }
            }
            // 物料选择完毕，获取其它字段信息，并计算统一键
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (material == null) return;
            DynamicObject configuredCode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
            Long configuredCodeId = configuredCode == null ? 0L : configuredCode.getLong("id");
            DynamicObject trackNumber = (DynamicObject) this.getModel().getValue("tracknumber", rowIndex);
            Long trackNumberId = trackNumber == null ? 0L : trackNumber.getLong("id");
            Map<String,Object> values = new HashMap<>(3);
            values.put("material", material.getLong("id"));
            values.put("configuredcode", configuredCodeId);
            values.put("tracknumber", trackNumberId);
            Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList<>(1), true).getId();
            DynamicObject storageOrg = (DynamicObject) this.getModel().getValue("entrystorageorg", rowIndex);
            Long storageOrgId = storageOrg == null ? 0L : storageOrg.getLong("id");
            if (CadEmptyUtils.isEmpty(storageOrgId)) return;
            Long targetCostTypeId = this.getTargetCostTypeId(storageOrgId);
            if (CadEmptyUtils.isEmpty(targetCostTypeId)) return;
            List<Long> targetCostTypeIds = new ArrayList<>(1);
            targetCostTypeIds.add(targetCostTypeId);

            Map<String, BigDecimal> subInfos = this.getOldPrices(targetCostTypeIds);
            String key = String.valueOf(targetCostTypeId) + '@' + String.valueOf(keyColId) + '@';
            for (Map.Entry<String, BigDecimal> subInfo : subInfos.entrySet()) {
                if (subInfo.getKey().startsWith(key)) {
                    Long subElementId = Long.valueOf(subInfo.getKey().replace(key, ""));
                    int curIndex = this.getModel().insertEntryRow("treeentryentity", rowIndex);
                    this.getModel().setValue("subelement", subElementId, curIndex);
                    this.getModel().setValue("oldprice", subInfo.getValue(), curIndex);
                }
            }
        }
    }

    /**
     * 删除成本子要素集合
     */
    private void deleteSubEntryRows(int rowIndex) {
        // For a parent row, deletes all its children in one call, passing an empty index array
        // when there are none; a child row is left alone.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        long pid = entrys.get(rowIndex).getLong("pid");
        if (CadEmptyUtils.isEmpty(pid)){
            Long parentId = entrys.get(rowIndex).getLong("id");
            List<Integer> subRowIndexList = new ArrayList<>(10);
            int index = 0;
            for (int i = 0; i < entrys.size(); i++) {
                if (parentId == entrys.get(i).getLong("pid")) {
                    subRowIndexList.add(i);
                    index++;
                }
            }
            int[] subRowIndexs = new int[index];
            int position = 0;
            for (Integer rowIndexValue : subRowIndexList) {
                subRowIndexs[position] = rowIndexValue;
                position++;
            }
            this.getModel().deleteEntryRows("treeentryentity", subRowIndexs);
        }
    }

    /**
     * Zeroes both prices of the changed row before its children are rebuilt.
     */
    private void clearOldPrice(int rowIndex) {
        this.getModel().setValue("oldprice", BigDecimal.ZERO, rowIndex);
        this.getModel().setValue("price", BigDecimal.ZERO, rowIndex);
    }

    /**
     * 删除空白的物料行及成本子要素行
     */
    private void deleteSubEntryEmptyRows() {
        // Removes parent rows with neither material nor keycol and child rows with neither element
        // nor subelement, in one call with ascending indices.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        List<Integer> subRowIndexList = new ArrayList<>(10);
        int index = 0;
        for (int i = 0; i < entrys.size(); i++) {
            long pid = entrys.get(i).getLong("pid");
            if (CadEmptyUtils.isEmpty(pid)) {
                if (CadEmptyUtils.isEmpty(entrys.get(i).getLong("material.id"))
                        && CadEmptyUtils.isEmpty(entrys.get(i).getLong("keycolid.id"))) {
                    subRowIndexList.add(i);
                    index++;
                }
                continue;
            }
            if (CadEmptyUtils.isEmpty(entrys.get(i).getLong("element.id"))
                    && CadEmptyUtils.isEmpty(entrys.get(i).getLong("subelement.id"))) {
                subRowIndexList.add(i);
                index++;
            }
        }
        int[] subRowIndexs = new int[index];
        int position = 0;
        for (Integer rowIndexValue : subRowIndexList) {
            subRowIndexs[position] = rowIndexValue;
            position++;
        }
        this.getModel().deleteEntryRows("treeentryentity", subRowIndexs);
    }
}
