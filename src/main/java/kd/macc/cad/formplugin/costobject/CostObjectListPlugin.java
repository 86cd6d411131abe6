/*
 * Serves as the list-page plugin for cost objects. It gates toolbar clicks, hides columns and
 * buttons depending on the current app number (aca, sca or eca), adds the list filters and order,
 * and runs rule-based cost object creation plus two bulk data upgrades. The methods share state
 * through the page cache: the org, cost center and manufacturing-org keys,
 * "multiselectcostcenters" (written by the filter handlers, read by newByRule) and "responseInfo"
 * (written by the background import, read by closedCallBack and then confirmCallBack). Creation
 * runs in this order: itemClick checks permission, newByRule validates and starts a progress task,
 * closedCallBack reacts to the importResult action, and confirmCallBack may open the collection
 * report.
 */
package kd.macc.cad.formplugin.costobject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.CostObjectServiceHelper;

/**
 * Reads nearly all of its context from the page cache rather than from the list model. The cache
 * keys are the inherited ORG_FIELD, PROORG_FIELD and COSTCENTER_FIELD names assigned in the
 * constructor.
 */
public class CostObjectListPlugin extends BaseCostObjectListPlugin {
    private static final Log logger = LogFactory.getLog(CostObjectListPlugin.class);

    /**
     * Page-cache key under which filterContainerInit stores, as JSON, the set of values offered by
     * the costcenter.name filter combo.
     */
    private static final String PAGECACHE_COSTCENTERSET = "costcenterset";

    /**
     * Action id given to the CloseCallBack of the import progress form and matched in
     * closedCallBack. It is a compile-time constant, which lets it be used as a switch case label.
     */
    private static final String closeBack_importResult = "importResult";

    /**
     * Filled by filterContainerInit and filterContainerSearchClick only when an org is cached.
     * filterContainerSearchClick checks each chosen cost center against these values, and while
     * this list is empty every chosen cost center is replaced by an empty value.
     */
    private List<ComboItem> costCenterComboItemListBy;

    /**
     * These inherited fields are used both as page-cache keys and as custom parameter names passed
     * to opened bills. Changing one changes which cache entry every method here reads and which
     * parameter beforeShowBill sends.
     */
    public CostObjectListPlugin(){
        ORG_FIELD = "org";
        PROORG_FIELD = "manuorg";
        COSTCENTER_FIELD = "costcenter";
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        // Selected rows are read once for all item keys, but only the bizclose and bizunclose
        // cases look at them.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        switch (e.getItemKey()) {
            case "tblnew":
                // a new cost object needs an accounting org, a cost center and a matching rule
                String acctOrgId = this.getPageCache().get(ORG_FIELD);
                String costCenterId = this.getPageCache().get(COSTCENTER_FIELD);
                // Both cached ids must be non-empty strings. If either is empty, the else branch
                // cancels the click with a tip. For example, an org with an empty cost center goes
                // straight to the tip.
                if(!StringUtils.isEmpty(acctOrgId) && !StringUtils.isEmpty(costCenterId)){
                    // The rule is looked up by the string ids of the org and the cost center. A
                    // null rule cancels the click, so no new cost object form opens without an
                    // applicable rule.
                    DynamicObject objRule = CostObjectHelper.getRuleBy(acctOrgId, costCenterId);
                    if(objRule == null){
                        this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u53ef\u7528\u7684\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u89c4\u5219\u3002", "CostObjectListPlugin_6", "macc-cad-formplugin", new Object[0]));
                        // Cancelling here stops itemClick and the default toolbar action from
                        // running for this click.
                        e.setCancel(true);
                        return;
                    }
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("\u6210\u672c\u4e2d\u5fc3\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_18", "macc-cad-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            case "bar_bizclose":
            case "bar_bizunclose":
                // Both close actions require at least one selected row. Otherwise the click is
                // cancelled and a tip is shown, with 10000 passed as the extra notification
                // argument.
                if(rows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "CostObjectListPlugin_19", "macc-cad-formplugin", new Object[0]), 10000);
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The app number decides which buttons disappear: eca hides uplook, sca hides tblnew,
        // importdata and importdetails, and any other app keeps them all.
        if("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"uplook"});
        }else if("sca".equals(AppIdHelper.getCurAppNum(this.getView()))){
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "importdata", "importdetails"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        // The base class handles the click first, then this switch adds the cost-object-specific
        // actions.
        super.itemClick(e);
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        switch (e.getItemKey()) {
            case "newbyrulecover":
                // The rights check uses the current user, the cached org, the form's app id, the
                // cad_costobject entity and a fixed permission item id. On failure an error
                // notification is shown and newByRule is never reached.
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), this.getPageCache().get(ORG_FIELD),
                        false, this.getView().getFormShowParameter().getAppId(), "cad_costobject",
                        "47156aff000000ac")) {
                    getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u201d\u7684\u201c\u65b0\u589e\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                            "CostObjectListPlugin_22", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                this.newByRule();
                break;
            case "uplook":
                // Uplook needs a selection. With none, a tip is shown and nothing is queried.
                if (CadEmptyUtils.isEmpty(rows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u4e0a\u67e5\u7684\u6570\u636e\u3002",
                            "CostObjectListPlugin_7", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // Source bill entry ids of the selected primary keys are grouped under a Boolean
                // key and handed unchanged to CostObjectHelper.uplook, which shows the result on
                // this view.
                Map<Boolean, Set<Long>> probillEntryIdMap = CostObjectHelper
                        .getProbillEntryIds(rows.getPrimaryKeyValues());
                CostObjectHelper.uplook(this.getView(), probillEntryIdMap);
                break;
            case "updatedata":
                updateManuorg();
                break;
            case "updatedataforisoutsource":
                updateIsOutSource();
                break;
            case "colreport":
                viewColReport();
                break;
            case "searchconfig":
                searchConfig();
                break;
            case "recalkeycol":
                // The rows are passed even when empty, because recalKeycol treats an empty
                // selection as every cost object of the cached org.
                recalKeycol(rows);
                break;
            default:
                break;
        }
    }

    /**
     * Recalculates the key columns of the selected cost objects, or of all cost objects of the org when none is selected.
     * @param rows
     */
    private void recalKeycol(ListSelectedRowCollection rows) {
        // Without a cached accounting org nothing is recalculated and only a tip is shown.
        String acctOrgId = this.getPageCache().get(ORG_FIELD);
        if(CadEmptyUtils.isEmpty(acctOrgId)){
            this.getView().showTipNotification(ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002","CostObjectListPlugin_4", "macc-cad-formplugin", new Object[0]));
            return;
        }
        String appnum = this.getView().getFormShowParameter().getAppId();
        // The ids stay null when nothing is selected, which is how the helper receives the
        // whole-org case. Each primary key is turned into a Long through toString, so a
        // non-numeric key would throw NumberFormatException.
        Set<Long> ids = null;
        if (! rows.isEmpty()){
            ids = new HashSet<>(10);
            for (ListSelectedRow row : rows) {
                ids.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
            }
        }
        // The recalculation runs synchronously in this request. The success notification is
        // reached only if the helper returns without throwing.
        CalcKeycolHelper.costobjectRecalKeycol(Long.parseLong(acctOrgId), null,ids,appnum);
        this.getView().showSuccessNotification(ResManager.loadKDString("\u91cd\u7b97\u5b8c\u6210\u3002","CostObjectListPlugin_23", "macc-cad-formplugin", new Object[0]));
    }

    /**
     * Opens the collection report list for cost objects.
     */
    private void viewColReport() {
        // Opens the cad_colreport list rather than a single report. Compare showColReport, which
        // opens one report bill by id.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
                "cad_colreport", true, 1, false);
        String acctOrgId = this.getPageCache().get(ORG_FIELD);
        // The app id, the cached org id (which may be null) and the cost-object collect type are
        // passed as custom params to the opened list.
        listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam(ORG_FIELD, acctOrgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.COST_OBJECT.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u5f52\u96c6\u62a5\u544a",
                "CostObjectListPlugin_3", "macc-cad-formplugin", new Object[0]));
        this.getView().showForm(listShowParameter);

    }

    /**
     * Shows the collection configuration of the selected cost objects.
     */
    private void searchConfig() {
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Unlike uplook, an empty selection here returns silently with no tip.
        if (rows.size() == 0){
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(),"cad_costobject",this.getView());
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        // The base class builds its columns first, and this method then adjusts visibility and
        // fixed columns on the same argument.
        super.beforeCreateListColumns(o);
        List<IListColumn> listColumns = o.getListColumns();
        List<String> toFixedColList = Lists.newArrayList("billno", "name", "org.name", "costcenter.name", "material.number", "material.name");
        List<String> toVisibleColList = Lists.newArrayList("bomversion.name", "auxpty", "originype", "remark");

        // By this point the set may already hold isactfeenocal. Each branch below adds its own
        // keys before hiding the columns.
        Set<String> hiddenKeys = new HashSet<>(1);

        // the isactfeenocal column is only shown in sca when the background parameter is switched on
        int showCoActfeenocal = CadBgParamUtils.getCadParamForInt("isactfeenocal", 0);
        if( showCoActfeenocal == 0 || !"sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            hiddenKeys.add("isactfeenocal");
        }

        // In aca, bizstatus is hidden along with any isactfeenocal entry. In sca, only the
        // isactfeenocal decision applies. Any other app reaches no hiddenListColumn call, so
        // nothing is hidden, not even isactfeenocal.
        if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            hiddenKeys.add("bizstatus");
            ListViewUtils.hiddenListColumn(o, hiddenKeys);
        }else if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            ListViewUtils.hiddenListColumn(o, hiddenKeys);
        } else if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            hiddenKeys.add("producenum");
            hiddenKeys.add("productgroup.name");
            hiddenKeys.add("producttype");
            hiddenKeys.add("weight");
            hiddenKeys.add("configuredcode.number");
            hiddenKeys.add("tracknumber.number");
            hiddenKeys.add("isoutsource");
            hiddenKeys.add("isrework");
            hiddenKeys.add("bizstatus");
            ListViewUtils.hiddenListColumn(o,hiddenKeys);
            List<String> visibleColList = Lists.newArrayList("material.number", "material.name", "material.modelnum");
            // In eca the three material columns are made visible first, with no fixed list. The
            // general fixed and visible lists on the next statement are then applied for every
            // app.
            Util.setDefaultFixedAndVisibleColumes(listColumns, null, visibleColList);
        }
        // This call runs for all apps after the branch, so billno, name, org, cost center and
        // material columns end up fixed everywhere.
        Util.setDefaultFixedAndVisibleColumes(listColumns, toFixedColList, toVisibleColList);
    }

    /**
     * Creates cost objects by rule for the selected cost centers in a background task.
     */
    private void newByRule() {
        // Any exception thrown while preparing the task is logged and rethrown. Exceptions inside
        // the background lambda are caught there instead.
        try {
            String acctOrgId = this.getPageCache().get(ORG_FIELD);
            String costCenterId = this.getPageCache().get(COSTCENTER_FIELD);
            List<Long> costCenters = new ArrayList<>(10);
            if (CadEmptyUtils.isEmpty(acctOrgId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_4",
                                "macc-cad-formplugin", new Object[0]));
                return;
            }

            // The JSON list written by filterContainerInit or filterContainerSearchClick is used
            // only when it has more than one entry. For example, [101,102] yields both cost
            // centers, while [101] falls through to the single cached costcenter value.
            List<Long> costCenterMultiSelect = SerializationUtils.fromJsonString(
                    getPageCache().get("multiselectcostcenters"), List.class);
            if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
                costCenters.addAll(costCenterMultiSelect);
            } else if (!CadEmptyUtils.isEmpty(costCenterId)) {
                costCenters.add(Long.parseLong(costCenterId));
            } else {
                // no cost center chosen: take all cost centers of the manufacturing org
                String manuOrgId = this.getPageCache().get(PROORG_FIELD);
                // Every combo value is parsed to Long, so each value must be a numeric id string.
                List<ComboItem> comboItems = this.getCostCenterComboItemListByManuOrg(acctOrgId, manuOrgId);
                comboItems.forEach(p -> costCenters.add(Long.parseLong(p.getValue())));
                boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(acctOrgId));
                // Only a multi-factory org with no cost center mapped to the manufacturing org
                // stops here with an error. A non-multi-factory org with an empty list continues
                // and is stopped by the empty-list tip below.
                if (isEnableMultiFactory && CadEmptyUtils.isEmpty(comboItems)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u7ec4\u7ec7\u4e0b\u672a\u7ef4\u62a4\u201c\u6210\u672c\u4e2d\u5fc3\u201d\u4e0e\u201c\u751f\u4ea7\u7ec4\u7ec7\u201d\u7684\u5bf9\u5e94\u5173\u7cfb\u3002", "CostObjectListPlugin_5",
                                    "macc-cad-formplugin", new Object[0]));
                    return;
                }
            }

            if (CadEmptyUtils.isEmpty(costCenters)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u6210\u672c\u4e2d\u5fc3\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_18",
                                "macc-cad-formplugin", new Object[0]));
                return;
            }
            // The manufacturing orgs depend on the multi-factory flag. If it is on and no manuorg
            // is cached, every production org the user has rights to is used. If it is on and a
            // manuorg is cached, only that one is used. If it is off, the list stays empty.
            Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(acctOrgId));
            List<Long> manuOrgs = new ArrayList<>(10);
            if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(getPageCache().get(PROORG_FIELD))) {
                List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                        Long.valueOf(Long.parseLong(acctOrgId)), getBillEntityId(), getView().getFormShowParameter().getAppId());
                manuOrgs.addAll(userHasPermManuOrgs);
            } else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(getPageCache().get(PROORG_FIELD))) {
                manuOrgs.add(Long.valueOf(Long.parseLong(getPageCache().get(PROORG_FIELD))));
            }
            // The chosen cost centers are narrowed to those the current user may access under the
            // data rules for cad_costobject. Rules, dimensions and configs are then resolved from
            // this narrowed list.
            List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(),
                    Collections.singletonList(Long.parseLong(acctOrgId)), Sets.newHashSet(costCenters),
                    "cad_costobject", this.getView().getFormShowParameter().getAppId());

            // The rules map is keyed by string and built from the org and the permitted cost
            // centers. An empty map ends the flow with a tip.
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.parseLong(acctOrgId),
                    enableCostCenters);

            if (CadEmptyUtils.isEmpty(objRules)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u6ca1\u6709\u53ef\u7528\u7684\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u89c4\u5219\u3002", "CostObjectListPlugin_6",
                                "macc-cad-formplugin", new Object[0]));
                return;
            }

            // Calculation dimension ids derived from the rules select the collection configs. If
            // no config matches, nothing is imported and a tip is shown.
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.parseLong(acctOrgId),
                    enableCostCenters, objRules);

            List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(Long.parseLong(acctOrgId), null,
                    calDimensionIds, "cad_costobject", this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u6ca1\u6709\u53ef\u7528\u7684\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u5f52\u96c6\u65b9\u6848\u3002", "CostObjectListPlugin_21",
                                "macc-cad-formplugin", new Object[0]));
                return;
            }

            // the import runs with a progress form; its result is kept in the page cache for the close callback
            String progressId = UUID.randomUUID().toString();
            // The random progress id links the progress form to the import call and to
            // ProgressHelper.showError. When the form closes, closedCallBack runs with the
            // importResult action id.
            ProgressHelper.excute(this.getView(), progressId,
                    ResManager.loadKDString("\u5f15\u5165\u6570\u636e", "CostObjectListPlugin_8",
                            "macc-cad-formplugin", new Object[0]),
                    () -> {
                        // The lambda captures acctOrgId, costCenters and manuOrgs, which are
                        // effectively final. It starts with an empty map, so a failure still
                        // yields a map to serialize.
                        Map<String, String> responseInfo = new HashMap<>(2);
                        try {
                            responseInfo = (Map<String, String>) CostObjectServiceHelper.importCostObject(null, Long.parseLong(acctOrgId), costCenters,
                                    manuOrgs, AppIdHelper.getCurAppNum(this.getView()), progressId);
                        } catch (Exception e) {
                            // On failure, two messages are stored under the "error" key through
                            // MsgUtils: the raw exception text and the localized message formatted
                            // with it. The progress form is also told about the error.
                            MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                            MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("\u5bfc\u5165\u5931\u8d25\uff1a%s\u3002",
                                    "CostObjectListPlugin_9", "macc-cad-formplugin", new Object[0]), e.toString()), responseInfo);
                            ProgressHelper.showError(progressId, e.getMessage());
                        }
                        // The response is cached whether or not the import succeeded, so
                        // closedCallBack always finds "responseInfo" once this line runs.
                        String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                        this.getPageCache().put("responseInfo", responseInfoStr);
                    }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
        } catch (Exception ex) {
            // The log call writes a fixed message prefix with the stack trace before the exception
            // is rethrown to the platform.
            logger.error("\u4ece\u5185\u90e8\u7cfb\u7edf\u5f15\u5165\u62a5\u9519\uff1a",ex);
            throw ex;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The loading mask is hidden for every callback, not only for importResult.
        this.getView().hideLoading();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case closeBack_importResult:
                BillList billList = this.getControl("billlistap");
                String responseInfoStr = getPageCache().get("responseInfo");
                // If the background task never stored a response, the callback ends without
                // refreshing the list.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                // A "confirm" type refreshes the list first, then asks with OK/Cancel and "msg" as
                // the text. The answer arrives in confirmCallBack under the id "showReport". Any
                // other type is shown and the list refreshed by MsgUtils.
                if ("confirm".equals(responseInfo.get("type"))) {
                    billList.refresh();
                    this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("showReport", this));
                } else {
                    MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Opens the collection report after the user confirms.
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        // Only a Yes result continues. Any other result, or a callback id other than showReport,
        // does nothing.
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case "showReport":
                    // The response cached by the import is read again here; closedCallBack leaves
                    // it in the cache, which is why it is still there.
                    String responseInfoStr = getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                        return;
                    }
                    Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                    // The report id comes from the "colReportId" entry of the import response and
                    // may be null if the response lacks it.
                    this.showColReport(responseInfo.get("colReportId"));
                    break;
            }
        }
    }

    /**
     * Opens one cad_colreport bill, identified by the given id, in a new main tab with the
     * localized collection-report caption.
     */
    private void showColReport(String colReportId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u5f52\u96c6\u62a5\u544a",
                "CostObjectListPlugin_3", "macc-cad-formplugin", new Object[0]));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The cost center and manufacturing-org filters come from base-class helpers, and each is
        // added only when not null.
        QFilter costCenterFilter = getCostCenterQFilter();

        if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
            // In sca the list is restricted to biztype RO or SO.
            e.getQFilters().add(new QFilter("biztype", "in", new String[]{"RO", "SO"}));
        }
        if (costCenterFilter != null) {
            e.getQFilters().add(costCenterFilter);
        }
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if(manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        // Rows are sorted newest bookdate first, with billno descending as the tie-breaker.
        e.setOrderBy("bookdate desc,billno desc");
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        // Each entry of "customfilter" is a map with a "FieldName" list and a "Value" list.
        // Without custom filters, neither the cost center nor the multi-select cache is updated.
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");

        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        // This stays null when no costcenter.id filter is present, so the cached cost center is
        // left as it was. An empty value list stores an empty string instead.
        String pageCacheCostcenter = null;
        String cachedOrg = getPageCache().get(ORG_FIELD);
        // The combo list is refreshed only when an org is cached. Otherwise the field keeps
        // whatever it held from an earlier call.
        if (!CadEmptyUtils.isEmpty(cachedOrg)) {
            costCenterComboItemListBy = getCostCenterComboItemListBy(cachedOrg);
        }
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            // Only the first field name of each entry is compared.
            if ("costcenter.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");

                if (vals == null || vals.isEmpty()) {
                    pageCacheCostcenter = "";
                } else {
                    // a cost center outside the org's cost centers is reset to empty
                    if (!CadEmptyUtils.isEmpty(costCenterComboItemListBy)) {
                        Set<String> costCenterIdsSet = costCenterComboItemListBy.stream().map(o -> o.getValue())
                                .collect(Collectors.toSet());
                        // The first chosen value must be one of the org's combo values. For
                        // example, with combo values 11 and 12, choosing 13 turns the value list
                        // into a single empty string, which is then cached.
                        if (!costCenterIdsSet.contains(vals.get(0))) {
                            vals.clear();
                            vals.add("");
                        }
                    } else {
                        vals.clear();
                        vals.add("");
                    }

                    // Only the first value is cached as the single cost center. Further chosen
                    // values are captured in the multi-select list below.
                    String val = String.valueOf(vals.get(0));

                    pageCacheCostcenter = val;
                }
            }
        }
        if (pageCacheCostcenter != null) {
            getPageCache().put(COSTCENTER_FIELD, pageCacheCostcenter);
        }
        // The variable gets 0 when the cached org is null or the literal "null", and otherwise the
        // parsed cached org id.
        Long costCenterId = cachedOrg == null || "null".equals(cachedOrg) ? 0L : Long.parseLong(cachedOrg);
        // The multi-select list is rewritten after every search and replaces whatever newByRule
        // would otherwise read.
        List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(e, "costcenter.id", costCenterId);
        getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The cached org, cost center and manufacturing org, each possibly null, are passed to the
        // bill form being opened under the same names as the cache keys.
        BillShowParameter bsp = e.getParameter();
        String acctOrg = getPageCache().get(ORG_FIELD);
        String costCenter = getPageCache().get(COSTCENTER_FIELD);
        String manuOrg = getPageCache().get(PROORG_FIELD);
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        bsp.setCustomParam(COSTCENTER_FIELD, costCenter);
        bsp.setCustomParam(PROORG_FIELD, manuOrg);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // In sca the bizstatus common and scheme filters are added only when not already
        // configured, which prevents a duplicate column. In aca the updatedata button is hidden
        // instead.
        if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
            Optional<FilterColumn> bizStatusCommonF = commonFilterColumns.stream()
                    .filter(commonFilterColumn -> commonFilterColumn.getFieldName().equals("bizstatus")).findFirst();
            Optional<FilterColumn> bizStatusSchemeF = schemeFilterColumns.stream()
                    .filter(schemeFilterColumn -> schemeFilterColumn.getFieldName().equals("bizstatus")).findFirst();
            if (!bizStatusCommonF.isPresent()) {
                args.addFilterColumn(createBizStatusCommonFilter());
            }
            if (!bizStatusSchemeF.isPresent()) {
                args.addFilterColumn(createBizStatusSchemeFilter());
            }
        } else if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            getView().setVisible(false, "updatedata");
        }

        // As in filterContainerSearchClick, the org's cost center combo items are loaded only when
        // an org is cached.
        String org=getPageCache().get(ORG_FIELD);
        if (!CadEmptyUtils.isEmpty(org)){
            costCenterComboItemListBy = getCostCenterComboItemListBy(org);
        }
        // The values offered by the costcenter.name common filter are collected into a set, so
        // duplicates collapse, and the set is stored as JSON under PAGECACHE_COSTCENTERSET.
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("costcenter.name");
        List<ComboItem> comboItems = filterColumn.getComboItems();
        Set<String> costCenterSet = new HashSet<>(10);
        for (ComboItem comboItem : comboItems) {
            costCenterSet.add(comboItem.getValue());
        }
        getPageCache().put(PAGECACHE_COSTCENTERSET, SerializationUtils.toJsonString(costCenterSet));
        // The multi-select cache is reset to an empty JSON list, so newByRule sees no
        // multi-selection until a search writes one.
        getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList<>()));
    }

    /**
     * Builds the common filter column for the business status.
     *
     * @return
     */
    private CommonFilterColumn createBizStatusCommonFilter() {
        // The common filter is optional and of enum type with the two codes A and B. The scheme
        // filter below builds the same two items, so the codes must be kept in step.
        CommonFilterColumn bizStatusComlumn = new CommonFilterColumn();
        bizStatusComlumn.setKey("bizstatus");
        bizStatusComlumn.setCaption(new LocaleString(ResManager.loadKDString("\u4e1a\u52a1\u72b6\u6001", "CostObjectListPlugin_10", "macc-cad-formplugin", new Object[0])));
        bizStatusComlumn.setFieldName("bizstatus");
        bizStatusComlumn.setMustInput(false);
        bizStatusComlumn.setType("enum");
        List<ComboItem> comboItems = new ArrayList<>(2);
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u672a\u7ed3\u7b97", "CostObjectListPlugin_11",
                "macc-cad-formplugin", new Object[0])), "A"));
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5df2\u7ed3\u7b97", "CostObjectListPlugin_12",
                "macc-cad-formplugin", new Object[0])), "B"));
        bizStatusComlumn.setComboItems(comboItems);
        return bizStatusComlumn;
    }

    /**
     * Builds the scheme filter column for the business status.
     */
    private SchemeFilterColumn createBizStatusSchemeFilter() {
        SchemeFilterColumn schemeFilterColumn = new SchemeFilterColumn();
        schemeFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("\u4e1a\u52a1\u72b6\u6001", "CostObjectListPlugin_10", "macc-cad-formplugin", new Object[0])));
        schemeFilterColumn.setKey("bizstatus");
        schemeFilterColumn.setFieldName("bizstatus");
        schemeFilterColumn.setType("enum");
        List<ComboItem> comboItems = new ArrayList<>(2);
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u672a\u7ed3\u7b97", "CostObjectListPlugin_11",
                "macc-cad-formplugin", new Object[0])), "A"));
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5df2\u7ed3\u7b97", "CostObjectListPlugin_12",
                "macc-cad-formplugin", new Object[0])), "B"));
        schemeFilterColumn.setComboItems(comboItems);
        // Unlike the common filter, the scheme filter also sets a default compare type, using a
        // localized text.
        schemeFilterColumn.setDefaultCompareType(ResManager.loadKDString("\u7b49\u4e8e", "CostObjectListPlugin_13", "macc-cad-formplugin", new Object[0]));
        return schemeFilterColumn;
    }

    /**
     * Converts RO cost objects of source type WPB to PB and marks them as outsourced.
     */
    private void updateIsOutSource() {
        // TX.required joins or opens a transaction. A failure marks it for rollback, and the
        // finally block always closes the handle.
        TXHandle txHandle = TX.required();
        try {
            // The two filters are ANDed, so only RO cost objects whose sotype is WPB are loaded,
            // and only sotype and isoutsource are fetched.
            QFilter filter = new QFilter("biztype", "=", "RO");
            QFilter sourceTypefilter = new QFilter("sotype", "=", "WPB");
            DynamicObject[] costobjects = BusinessDataServiceHelper.load("cad_costobject", "sotype,isoutsource",
                    new QFilter[] {filter,sourceTypefilter});
            for (DynamicObject costobject : costobjects) {
                costobject.set("sotype", "PB");
                costobject.set("isoutsource", true);
            }
            // Every loaded object is saved in one update call. With no matching rows, the array is
            // empty.
            SaveServiceHelper.update(costobjects);
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error(e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u5347\u7ea7\u5931\u8d25\uff1a%s\u3002",
                            "CostObjectListPlugin_14", "macc-cad-formplugin", new Object[0]), e.getMessage()));
            return;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Fills the missing manufacturing org of cost objects from their production orders and of the related bills.
     */
    private void updateManuorg() {
        List<Long> costobjectId = new ArrayList<>(16);
        Set<Long> scrbillentryId = new HashSet<>(16);
        Map<Long,Long> entryIdManuorgIdMap = new HashMap<>(16);
        // probill must be positive, and manuorg must be 0 or null. The OR is attached to the
        // manuorg filter, so the array ANDs the two conditions.
        QFilter sourceIdFilter = new QFilter("probill", ">", 0L);
        QFilter manuorgIdFilter =new QFilter("manuorg", "=", 0L);
        manuorgIdFilter.or("manuorg", "is null", null);
        DataSet costobject = QueryServiceHelper.queryDataSet("updatedata",
                "cad_costobject","id,probill",
                new QFilter[]{sourceIdFilter,manuorgIdFilter},null);
        try {
            // The data set is closed in finally even if reading a row throws.
            while (costobject.hasNext()) {
                Row next = costobject.next();
                costobjectId.add(next.getLong("id"));
                // The set removes duplicate production-order entries, while the list keeps every
                // cost object id for the batched reload.
                scrbillentryId.add(next.getLong("probill"));
            }
        } finally {
            costobject.close();
        }
        if(scrbillentryId.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u9700\u8981\u5347\u7ea7\u7684\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u3002",
                    "CostObjectListPlugin_15", "macc-cad-formplugin", new Object[0]));
            return;
        }
        // Production order tree entries whose ids appear among the cost objects' probill values
        // are read, and each entry id is mapped to its order's org id.
        QFilter filter1 = new QFilter("treeentryentity.id", "in", scrbillentryId);
        DataSet probill = QueryServiceHelper.queryDataSet("loadprobill",
                "pom_mftorder","org.id orgId,treeentryentity.id entryId",
                filter1.toArray(),null);
        try {
            while (probill.hasNext()) {
                Row next = probill.next();
                entryIdManuorgIdMap.put(next.getLong("entryId"),next.getLong("orgId"));
            }
        } finally {
            probill.close();
        }
        if(entryIdManuorgIdMap.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u627e\u5230\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u7684\u6e90\u5355\u3002",
                    "CostObjectListPlugin_16", "macc-cad-formplugin", new Object[0]));
            return;
        }
        // A single transaction covers both the batched ORM updates and the SQL statements below,
        // so a failure in any of them rolls back all of them.
        TXHandle txHandle = TX.required();
        try {
            // The cost object ids are processed in batches of 5000 to bound each IN filter. For
            // example, 12000 ids become batches of 5000, 5000 and 2000.
            Lists.partition(costobjectId, 5000).forEach(list -> {
                QFilter idFilter = new QFilter("id", "in", list);
                DynamicObject[] costobjects = BusinessDataServiceHelper.load("cad_costobject", "manuorg,probill",
                        idFilter.toArray());
                for (DynamicObject cos : costobjects) {
                    long entryid = cos.getLong("probill");
                    // A cost object whose probill entry is missing from the map gets a null looked
                    // up and set as it is.
                    Long manuorg = entryIdManuorgIdMap.get(entryid);
                    cos.set("manuorg", manuorg);
                }
                SaveServiceHelper.update(costobjects);
            });
            // copy the manufacturing org from the cost objects into the related bills
            String ksql ="update t_cad_plannedoutputbill as aa set fmanuorgid = (select tmp.fmanuorgid from t_cad_costobject as tmp where tmp.fid=aa.FCOSTOBJECTID) where fmanuorgid=0 or fmanuorgid is null";
            // Each SQL statement runs on the "cal" route and fills fmanuorgid only where it is 0
            // or null. The value comes from the cost object, found either through the bill's
            // FCOSTOBJECTID or through its entry table.
            DB.execute(DBRoute.of("cal"), ksql);
            ksql = "update t_cad_factnedoutputbill as aa set fmanuorgid = (select distinct co.fmanuorgid from t_cad_factnedoutputentry as entry join t_cad_costobject as co on entry.fcostobjectid=co.FID where entry.FID=aa.FID) where fmanuorgid=0 or fmanuorgid is null";
            DB.execute(DBRoute.of("cal"), ksql);
            ksql = "update t_sca_matusecollect as aa set fmanuorgid = (select distinct co.fmanuorgid from t_sca_matusecollectentry as entry join t_cad_costobject as co on entry.fcostobjectid=co.FID where entry.FID=aa.FID) where fmanuorgid=0 or fmanuorgid is null";
            DB.execute(DBRoute.of("cal"), ksql);
            ksql = "update t_sca_matalloc as aa set fmanuorgid = (select distinct tmp.fmanuorgid from t_cad_costobject as tmp where tmp.fid=aa.FCOSTOBJECTID) where fmanuorgid=0 or fmanuorgid is null";
            DB.execute(DBRoute.of("cal"), ksql);
            ksql = "update t_sca_resourceuse as aa set fmanuorgid = (select distinct co.fmanuorgid from t_sca_resourceuseentry as entry join t_cad_costobject as co on entry.fcostobjectid=co.FID where entry.FID=aa.FID) where fmanuorgid=0 or fmanuorgid is null";
            DB.execute(DBRoute.of("cal"), ksql);
            ksql = "update t_sca_absorbadjust as aa set fmanuorgid = (select tmp.fmanuorgid from t_cad_costobject as tmp where tmp.fid=aa.FCOSTOBJECTID) where fmanuorgid=0 or fmanuorgid is null";
            DB.execute(DBRoute.of("cal"), ksql);
            ksql = "update t_sca_finishdiffbill as aa set fmanuorgid = (select tmp.fmanuorgid from t_cad_costobject as tmp where tmp.fid=aa.FCOSTOBJECTID) where fmanuorgid=0 or fmanuorgid is null";
            DB.execute(DBRoute.of("cal"), ksql);
            ksql = "update t_sca_unabsorbdiff as aa set fmanuorgid = (select tmp.fmanuorgid from t_cad_costobject as tmp where tmp.fid=aa.FCOSTOBJECTID) where fmanuorgid=0 or fmanuorgid is null";
            DB.execute(DBRoute.of("cal"), ksql);

            // This success message is shown inside the try, before the transaction handle is
            // closed in finally.
            this.getView().showSuccessNotification(ResManager.loadKDString("\u751f\u4ea7\u7ec4\u7ec7\u6570\u636e\u5347\u7ea7\u6210\u529f\u3002",
                    "CostObjectListPlugin_17", "macc-cad-formplugin", new Object[0]));
        } catch (Exception e) {
            // Rolling back here undoes the ORM batches and every SQL update already run in this
            // transaction. The error notification then reports the exception message.
            txHandle.markRollback();
            logger.error(e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u5347\u7ea7\u5931\u8d25\uff1a%s\u3002",
                            "CostObjectListPlugin_14", "macc-cad-formplugin", new Object[0]), e.getMessage()));
            return;
        } finally {
            txHandle.close();
        }
    }

}
