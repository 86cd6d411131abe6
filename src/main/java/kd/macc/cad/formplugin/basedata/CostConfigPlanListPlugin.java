/*
 * Serves the list page for cost configuration plans. It limits the list to the accounting
 * organisation chosen in the filter panel and to the current app, and rebuilds the panel's org,
 * calculation-method and cost-bill dropdowns for each app. It also checks the delete and copy
 * operations before they run. The chosen org is kept in the page cache under the key org as a JSON
 * list: resetOrg and filterContainerSearchClick write it, and setFilter, beforeDoOperation and the
 * hyperlink handler read it through getOrgCache. A chosen cost bill is cached the same way, so
 * beforeShowBill can hand it to a plan form that the list opens. Copy takes two passes: the first
 * shows a confirm dialog and cancels, then confirmCallBack invokes copy again, which gets through
 * because a cache flag records the confirmation.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.PermitItemEnum;

/**
 * 成本配置方案列表插件
 *
 */

public class CostConfigPlanListPlugin extends AbstractListPlugin {
    /**
     * Filter field prefix and page-cache key for the accounting organisation; also the org field
     * queried on the plan entity.
     */
    private final static String ORG = "org";
    /**
     * Set by each filterContainerInit call made outside lookup mode, so filterContainerSearchClick
     * can run the panel setup again; it stays null if the list has only been opened as a lookup.
     */
    protected FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * Replaces the default hyperlink handling. The plan number opens the plan bill in edit mode
     * together with its network-lock flag. The entry's config number opens the linked cost collect
     * config, editable only when the plan's org equals the cached org.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling stops the platform's own hyperlink handling, so only the forms opened below
        // appear.
        args.setCancel(true);
        BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = clickEvent.getCurrentRow();
        String fieldName = args.getFieldName();
        if ("number".equals(fieldName)) {
            // 是否网控锁定
            Boolean isLock = PermissionHelper.isLock(currentRow.getPrimaryKeyValue().toString(), "default_netctrl", "cad_costconfigplan");

            // The status is EDIT whatever the lock result is; the lock reaches the form only as
            // the isLock custom param.
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId("cad_costconfigplan");
            // 是否网控锁定
            bill.setCustomParam("isLock", isLock);

            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setPkId(Long.valueOf(currentRow.getPrimaryKeyValue().toString()));// 选中行的主键值
            bill.setHasRight(true);// 是否有权限查看
            bill.setStatus(OperationStatus.EDIT);
            this.getView().showForm(bill);
        }
        // 弹出配置分录界面
        if ("costconfig_number".equals(fieldName)) {
            //获取当前分录ID
            Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();
            // A click on a row that carries no entry key opens nothing.
            if (entryPrimaryKeyValue != null ) {
                //查询关联单据ID
                QFilter filter = new QFilter("configinfoentity.id", "in", Long.parseLong(entryPrimaryKeyValue.toString()));
                // Finds the plan that owns this entry and reads the entry's config id and use
                // status together with the plan's org and preset flag.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costconfigplan", "preset,configinfoentity.costconfig as configId,org,configinfoentity.usestatus usestatus", new QFilter[]{filter});
                if (dynamicObject != null) {
                    long configId = dynamicObject.getLong("configId");
                    long org = dynamicObject.getLong("org");
                    int useStatus = dynamicObject.getInt("usestatus");
                    boolean preset = dynamicObject.getBoolean("preset");
                    // Only element 0 of the cached list counts: a cached ["123"] gives 123, and
                    // with no cached org selOrg is 0.
                    long selOrg = getOrgCache()==null ? 0 : Long.parseLong(getOrgCache().get(0).toString());
                    // An entry without a config reference opens nothing.
                    if (!CadEmptyUtils.isEmpty(configId)) {
                        BillShowParameter formShowParameter = new BillShowParameter();
                        formShowParameter.setFormId("cad_costcollectconfig");
                        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        formShowParameter.setPkId(configId);
                        // These params tell the config form that it came from this list, and pass
                        // it the entry's use status and the plan's preset flag.
                        formShowParameter.setCustomParam("parentview", "costconfiglist");
                        formShowParameter.setCustomParam("type", "EDIT");
                        formShowParameter.setCustomParam("usestatus", useStatus);
                        formShowParameter.setCustomParam("preset", preset);
                        // The action id change_usestatus makes closedCallBack refresh this list
                        // once the config form closes.
                        formShowParameter.setCloseCallBack(new CloseCallBack(this, "change_usestatus"));
                        // Plans owned by another org open read-only, such as the org 0 plans that
                        // setFilter shows at the root org.
                        if (org == selOrg) {
                            formShowParameter.setStatus(OperationStatus.EDIT);
                        } else {
                            formShowParameter.setStatus(OperationStatus.VIEW);
                        }
                        this.getView().showForm(formShowParameter);
                    }
                }
            }

        }
    }


    /**
     * Builds the list query. It drops the platform main-org filter, limits rows to the plan ids
     * assigned to the cached org in the current app, hides preset material-allocation plans when
     * that parameter is off, and fixes the sort order.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // With the main-org filter cleared, the id list built below does the org scoping.
        e.setMainOrgQFilter(null);
        List<Object> orgCache = getOrgCache();
        if (orgCache == null) {
            // Until an org is chosen, only plans whose org is 0 match.
            qFilters.add(new QFilter(ORG, "=", 0L));
        } else {
            long org = Long.parseLong(orgCache.get(0).toString());
            // The helper gives the plan ids for this org and app; its other arguments are passed
            // as null.
            Set<Long> configPlanIds = ImportServiceHelper.getConfigPlanIds(org, null, null,
                    getView().getFormShowParameter().getAppId(),null);
            //根组织下同时显示未指定组织的系统方案
            if (org == 100000L) {
                // The org-less ids go into the helper's set, so an id already there is not
                // doubled.
                QFilter filter = new QFilter(ORG, "=", 0L);
                filter.and("appnum", "=", getView().getFormShowParameter().getAppId());
                DynamicObjectCollection dynamicObject = QueryServiceHelper.query("cad_costconfigplan", "id", new QFilter[]{filter});
                for (DynamicObject obj : dynamicObject) {
                    configPlanIds.add(obj.getLong("id"));
                }
            }
            if (configPlanIds == null) {
                // Falls back to the single id value 0 when the helper gives no set.
                qFilters.add(new QFilter("id", "=", 0L));
            } else {
                qFilters.add(new QFilter("id", "in", configPlanIds));
            }
        }
        // The app filter applies in every branch, including the one with no org chosen.
        qFilters.add(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));

        // 未启用直接材料分配时（eca 除外），不显示预置的材料分配方案
        if (!CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC) && !"eca".equals(getView().getFormShowParameter().getAppId())) {
            QFilter qFilter = new QFilter("costbill", "=", "aca_matalloc");
            qFilter.and("preset", "=", Boolean.TRUE);
            // Collects the ids of preset plans on aca_matalloc; when there are none, no not-in
            // filter is added.
            List<Object> planIds = QueryServiceHelper.queryPrimaryKeys("cad_costconfigplan", qFilter.toArray(), null, -1);
            if (!CadEmptyUtils.isEmpty(planIds)) {
                qFilters.add(new QFilter("id", "not in", planIds));
            }
        }

        // 按方案编码、成本归集配置编码排序
        e.setOrderBy("number asc,configinfoentity.costconfig.number asc");
    }

    //过滤面板。面板初始化时候做的事情，
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // In lookup mode this returns before the args are stored and before
        // super.filterContainerInit is called.
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        // Kept so that filterContainerSearchClick can run this method again after the org or cost
        // bill changes.
        this.filterContainerInitArgs = args;
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        String appId = getView().getFormShowParameter().getAppId();
        // Walks the columns with an explicit iterator so that the calculation-method column can be
        // removed during the loop.
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            List<Object> orgIdList = getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Matches any field under the org. prefix, such as org.id.
            if (fieldName.startsWith(String.format("%s.", ORG))) {
                resetOrg(commonFilterColumn, orgIdList);
            }
            // The format call only yields calmethod, so this is a plain prefix test.
            if (fieldName.startsWith(String.format("%s", "calmethod"))) {
                // sca 应用下不显示成本计算方法过滤项
                if ("sca".equals(appId)) {
                    iterator.remove();
                    continue;
                }
                resetCalMethod(commonFilterColumn);
            }
            if (fieldName.startsWith(String.format("%s", "costbill"))) {
                // 根据应用控制可选的成本单据
                List<SysParamEnum> costBills = new ArrayList<>(10);
                if ("sca".equals(appId)) {
                    costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT, SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL, SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL,
                            SysParamEnum.COSTBILL_SCA_RESOURCEUSE, SysParamEnum.COSTBILL_SCA_MATUSECOLLECT, SysParamEnum.COSTBILL_CAD_MFGFEEBILL, SysParamEnum.COSTBILL_SCA_WORKQTYCOLLEC, SysParamEnum.SCA_DIYCOSTDRIVER,
                            SysParamEnum.COSTBILL_ECA_PLANRESOURCE);
                } else if ("aca".equals(appId)) {
                    // The two aca lists differ only in their fifth entry, which the direct
                    // material allocation parameter chooses.
                    if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)) {
                        costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT, SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL, SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL,
                                SysParamEnum.COSTBILL_SCA_RESOURCEUSE, SysParamEnum.COSTBILL_ACA_MATALLOC, SysParamEnum.COSTBILL_CAD_MFGFEEBILL, SysParamEnum.COSTBILL_SCA_WORKQTYCOLLEC, SysParamEnum.SCA_DIYCOSTDRIVER);
                    } else {
                        costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT, SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL, SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL,
                                SysParamEnum.COSTBILL_SCA_RESOURCEUSE, SysParamEnum.COSTBILL_ACA_MATUSECOLLECT, SysParamEnum.COSTBILL_CAD_MFGFEEBILL, SysParamEnum.COSTBILL_SCA_WORKQTYCOLLEC, SysParamEnum.SCA_DIYCOSTDRIVER);
                    }
                } else if ("eca".equals(appId)) {
                    costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT, SysParamEnum.COSTBILL_ACA_MATALLOC, SysParamEnum.COSTBILL_CAD_MFGFEEBILL, SysParamEnum.COSTBILL_ECA_WORKHOURSFEE, SysParamEnum.SCA_DIYCOSTDRIVER);
                }
                resetCostBill(commonFilterColumn, costBills);
            }
        }
        // Called after the rebuild, so the base handling gets the adjusted columns.
        super.filterContainerInit(args);
    }

    /**
     * 成本单据增加过滤
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        // Limits the F7 picker of any costbill field to the id values in the app's list. For sca
        // and eca these lists are shorter than the dropdown lists built in filterContainerInit:
        // both leave out the DIYCOSTDRIVER entry, and sca also leaves out WORKQTYCOLLEC and the
        // eca plan-resource bill.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("costbill")) {
            // 根据应用控制可选的成本单据
            String appId = getView().getFormShowParameter().getAppId();
            List<String> costBills = new ArrayList<>(10);
            if ("sca".equals(appId)) {
                costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT.getValue(), SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL.getValue(),
                        SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL.getValue(), SysParamEnum.COSTBILL_SCA_RESOURCEUSE.getValue(),
                        SysParamEnum.COSTBILL_SCA_MATUSECOLLECT.getValue(), SysParamEnum.COSTBILL_CAD_MFGFEEBILL.getValue());
            } else if ("aca".equals(appId)) {
                if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)) {
                    costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT.getValue(), SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL.getValue(),
                            SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL.getValue(), SysParamEnum.COSTBILL_SCA_RESOURCEUSE.getValue(),
                            SysParamEnum.COSTBILL_ACA_MATALLOC.getValue(), SysParamEnum.COSTBILL_CAD_MFGFEEBILL.getValue(), SysParamEnum.SCA_DIYCOSTDRIVER.getValue(), SysParamEnum.COSTBILL_SCA_WORKQTYCOLLEC.getValue());
                } else {
                    costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT.getValue(), SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL.getValue(),
                            SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL.getValue(), SysParamEnum.COSTBILL_SCA_RESOURCEUSE.getValue(),
                            SysParamEnum.COSTBILL_ACA_MATUSECOLLECT.getValue(), SysParamEnum.COSTBILL_CAD_MFGFEEBILL.getValue(), SysParamEnum.SCA_DIYCOSTDRIVER.getValue(), SysParamEnum.COSTBILL_SCA_WORKQTYCOLLEC.getValue()
                    );
                }


            } else if ("eca".equals(appId)) {
                costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT.getValue(), SysParamEnum.COSTBILL_ACA_MATALLOC.getValue(), SysParamEnum.COSTBILL_CAD_MFGFEEBILL.getValue(), SysParamEnum.COSTBILL_ECA_WORKHOURSFEE.getValue());
            }
            // For other apps costBills stays empty and is still passed to the in filter.
            QFilter idQf = new QFilter("id", "in", costBills);
            args.getQfilters().add(idQf);
        }
    }

    /**
     * Replaces a filter column's dropdown with one item per enum, using the enum's name as caption
     * and its value as value. An empty list returns before anything is cleared, so the existing
     * items stay.
     */
    private void resetCostBill(CommonFilterColumn commonFilterColumn, List<SysParamEnum> costBills) {
        // 如果为空则不重置列表数据
        if (CadEmptyUtils.isEmpty(costBills)) {
            return;
        }
        // 清理过滤字段的下拉值
        List<ComboItem> listComItem = commonFilterColumn.getComboItems();
        // The current list is cleared first, and a new list is installed below.
        listComItem.clear();
        List<ComboItem> acctItems = new ArrayList<>(10);
        for (SysParamEnum costBill : costBills) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(costBill.getName()));
            item.setValue(costBill.getValue());
            // Skips an item that is already in the list; whether two items are equal depends on
            // ComboItem.equals.
            if (acctItems.contains(item)) {
                continue;
            }
            acctItems.add(item);
        }
        commonFilterColumn.setComboItems(acctItems);
    }

    /**
     * Runs for every list operation. Without a cached org it cancels the operation with a tip.
     * With one, it collects the selected plan ids, passes delete on to the cleanup service and
     * runs the copy checks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        List<Object> orgCache = getOrgCache();
        if (orgCache == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostConfigPlanListPlugin_0", "macc-cad-formplugin", new Object[0]));
            return;
        }
        // Only the first cached org is used: ["123","456"] gives 123.
        long org = Long.parseLong(orgCache.get(0).toString());
        // A set, so several selected rows with the same plan key count once.
        Set<Long> ids = new HashSet<>();
        ListSelectedRowCollection listSelectedData = (ListSelectedRowCollection) e.getListSelectedData();
        for (ListSelectedRow listSelectedDatum : listSelectedData) {
            ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
        }
        switch (operateKey) {
            case "delete":
                //删除后清理
                CostConfigService.delCostConfigByPlanBillIds(e, org, ids, getView());
                break;
            case "copy":
                //新增 权限
                if (CadEmptyUtils.isEmpty(org)) {
                    return;
                }
                // 检查当前用户在该组织下是否有新增权限
                boolean permission = PermissionHelper.checkPermission(getView().getFormShowParameter().getAppId(), org, getBillEntityId(), PermitItemEnum.ITEM_NEW.getKey());
                // The check uses the new-item permission, so copying needs create rights. The
                // error names the bill as the list caption without its list suffix.
                if (!permission) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“复制”权限，请联系管理员。", "CostConfigPlanListPlugin_7", "macc-cad-formplugin", new Object[0]), getBillEntityName()));
                    e.setCancel(true);
                    return;
                }
                QFilter filter = new QFilter("id", "in", ids);
                // Reads one plan among the selected ids; the checks below look only at that row.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costconfigplan", "org,preset", new QFilter[]{filter});
                if (dynamicObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("复制失败，当前单据已不存在，请刷新页面。", "CostConfigPlanListPlugin_1", "macc-cad-formplugin", new Object[0]));
                    break;
                }
                long billOrg = dynamicObject.getLong(ORG);
                // A plan with org 0 is always refused.
                if (billOrg == 0L) {
                    e.setCancel(true);
                    String tips = ResManager.loadKDString("当前方案不允许复制，若需修改，请在相同成本单据+成本计算方法+成本核算维度的非系统预设方案下修改。", "CostConfigPlanListPlugin_5", "macc-cad-formplugin", new Object[0]);
                    this.getView().showTipNotification(tips);
                    return;
                }
                //根组织下存在公用系统方案，故在这里根组织可以复制，其它的则不行。
                boolean isRoot = false;
                // The root org viewing its own preset plan sets isRoot. A non-preset root plan, or
                // another org viewing a root plan, does not.
                if (billOrg == 100000L && org == 100000L) {
                    if (dynamicObject.getBoolean("preset")) {
                        isRoot = true;
                    }
                }
                // A plan already owned by the current org is refused unless it is the root preset
                // case: org 123 copying a plan of org 456 passes this check.
                if ((billOrg == org) && !isRoot) {
                    e.setCancel(true);
                    String tips = ResManager.loadKDString("当前组织下已有配置方案，不允许复制。", "CostConfigPlanListPlugin_2", "macc-cad-formplugin", new Object[0]);
                    this.getView().showTipNotification(tips);
                    return;
                }

                // The root preset case also needs the COPY_ROOT_SCHEME parameter to be on.
                if (isRoot && !CadBgParamUtils.getBgParamBoolean(BgParamEnum.COPY_ROOT_SCHEME)) {
                    String tips = ResManager.loadKDString("根组织的成本归集配置方案不允许复制修改，请检查查询组织是否是根组织。", "CostConfigPlanListPlugin_8", "macc-cad-formplugin", new Object[0]);
                    e.setCancel(true);
                    this.getView().showTipNotification(tips);
                    return;
                }
                // First pass: asks for confirmation, cancels this run and sets the flag, so the
                // copy that confirmCallBack invokes gets through.
                if (getPageCache().get("confirmCopy") == null) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmCopy", this);
                    String confirmTip = ResManager.loadKDString("该操作将在在当前查询组织下创建新方案，现有方案将不再适用于当前组织，确认复制吗？", "CostConfigPlanListPlugin_3", "macc-cad-formplugin", new Object[0]);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    e.setCancel(true);
                    getPageCache().put("confirmCopy", "true");
                    return;
                }
                // Second pass: the flag is removed so the next copy asks again, and iscopy is set
                // in the view's page cache.
                getPageCache().remove("confirmCopy");
                getView().getPageCache().put("iscopy", "true");
                break;
            default:
                break;
        }
    }

    /**
     * Yes runs copy again, which reaches beforeDoOperation with the confirmCopy flag set. No
     * removes the flag, so the next copy shows the dialog again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case ("confirmCopy"):
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    getView().invokeOperation("copy", OperateOption.create());
                } else {
                    getPageCache().remove("confirmCopy");
                }
                break;
            default:
                break;
        }

    }

    /**
     * Reloads the list when a config form opened from the hyperlink closes, so changes made there
     * show up.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("change_usestatus".equals(e.getActionId())) {
            IListView listview = (IListView) this.getView();
            listview.refresh();
        }
    }

    /**
     * On search, copies the chosen org and cost bill from the custom filter values into the page
     * cache, and runs filterContainerInit again with the stored args before the base search
     * handling.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilter = filterValues.get("customfilter");
        // With no custom filter values this returns before super.filterContainerSearchClick, so
        // the base handling is skipped.
        if (customFilter == null || customFilter.isEmpty()) {
            return;
        }
        for (int i = 0; i < customFilter.size(); i++) {
            Map<String, List<Object>> map = customFilter.get(i);
            List<Object> names = map.get("FieldName");
            // Only the exact field org.id updates the org cache; an empty value list leaves the
            // cached org as it is.
            if (String.format("%s.id", ORG).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (CadEmptyUtils.isEmpty(vals)) {
                    continue;
                }
                this.putOrgCache(vals);
                // Running the panel setup again makes resetOrg set the org column's default to the
                // newly cached org.
                this.filterContainerInit(this.filterContainerInitArgs);
            }
            // Any field whose name contains costbill. has its values cached as JSON for
            // beforeShowBill.
            if (String.valueOf(names.get(0)).contains("costbill.")) {
                List<Object> vals = map.get("Value");
                if (CadEmptyUtils.isEmpty(vals)) {
                    continue;
                }
                getPageCache().put("costbill", SerializationUtils.toJsonString(vals));
                this.filterContainerInit(this.filterContainerInitArgs);
            }
        }
        super.filterContainerSearchClick(e);
    }

    /**
     * 打开单据时传入唯一选中的成本单据
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        final BillShowParameter bsp = e.getParameter();
        String costBill = getPageCache().get("costbill");
        if (CadEmptyUtils.isEmpty(costBill)) {
            return;
        }

        List<Object> costBillList = SerializationUtils.fromJsonString(costBill, List.class);
        // The bill is passed only when exactly one was chosen: with two cost bills chosen, nothing
        // is passed.
        if (CadEmptyUtils.isEmpty(costBillList) || costBillList.size() > 1) {
            return;
        }
        bsp.setCustomParam("costbill", costBillList.get(0));
    }

    //重置组织过滤值
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // Fills the org column with the orgs OrgHelper returns for this entity and app. It sets
        // the given list as the default, or the first org when the list is empty, and then writes
        // that choice to the cache.
        List<ComboItem> listComItem = commonFilterColumn.getComboItems();
        // 清理过滤字段的下拉值
        listComItem.clear();
        List<ComboItem> acctOrgs = OrgHelper.getOrgComboItems(getBillEntityId(), getView().getFormShowParameter().getAppId());
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            // With no orgs the column stays empty and the cache is not touched.
            return;
        }
        // 设置下拉值
        commonFilterColumn.setComboItems(acctOrgs);
        // 设置默认值
        // 使用下拉值的第一个值作为默认值
        ComboItem item = acctOrgs.get(0);
        String defOrgId = item.getValue();
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            // Items [A, B] with no cached org make A's value both the default and the cached org.
            orgIdList = Collections.singletonList(defOrgId);
        }
        commonFilterColumn.setDefaultValues(orgIdList);
        this.putOrgCache(orgIdList);
    }

    /**
     * 重置成本计算方法
     */
    private void resetCalMethod(CommonFilterColumn commonFilterColumn) {
        List<ComboItem> listComItem = commonFilterColumn.getComboItems();
        // 清理过滤字段的下拉值
        listComItem.clear();
        // The items come from the app number resolved from the view, not from the show parameter's
        // app id used elsewhere.
        List<ComboItem> calMethodComboItem = CostObjectHelper.getCalMthodComboItem(AppIdHelper.getCurAppNum(getView()));
        // 如果为空则不重置方案列表数据
        if (CadEmptyUtils.isEmpty(calMethodComboItem)) {
            return;
        }
        // 设置下拉值
        commonFilterColumn.setComboItems(calMethodComboItem);
    }

    /**
     * Name of the list's entity type, used for the org items and the permission check.
     */
    protected String getBillEntityId() {
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * Stored as JSON so getOrgCache can restore it; values may be strings, such as the ComboItem
     * value from resetOrg.
     */
    protected void putOrgCache(List<Object> vals) {
        this.getPageCache().put(ORG, SerializationUtils.toJsonString(vals));
    }

    /**
     * Returns null when nothing is cached. Callers parse element 0 through toString, so numbers
     * and numeric strings both work.
     */
    protected List<Object> getOrgCache() {
        String orgId = this.getPageCache().get(ORG);
        if (StringUtils.isNotEmpty(orgId)) {
            return SerializationUtils.fromJsonString(orgId, List.class);
        }
        return null;
    }

    /**
     * 获取列表所选行id
     *
     * @return 所选行id
     */
    protected List<Long> getSelectIds() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Keeps the first-seen order and skips repeated keys; each key is cast to Long.
        List<Long> ids = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Long id = (Long) rows.get(i).getPrimaryKeyValue();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 获取单据名称
     *
     * @return 单据名称
     */
    private String getBillEntityName() {
        // Removes the localized list word from the page caption to get the bill name used in
        // messages.
        return ((IListView) getView()).getFormShowParameter().getCaption().replaceAll(ResManager.loadKDString("列表", "CostConfigPlanListPlugin_6", "macc-cad-formplugin", new Object[0]), "");
    }
}
