/*
 * Runs the edit form of a cost configuration plan. The plan has a header (org, cost account, cost
 * bill, calculation method, accounting dimension, preset flag) and an entry grid of linked cost
 * configuration bills. Form events show, hide, enable and lock fields by the form status, the
 * preset flag and the org selected in the parent list, which this form reads from the parent page
 * cache. Copy takes two passes: beforeDoOperation asks for confirmation and cancels,
 * confirmCallBack invokes copy again, and afterDoOperation then calls billCopy, which moves the
 * plan to the list org, copies each linked config bill and saves. The config operation and the
 * grid hyperlinks open the cost collect config form, and its close callbacks either resave this
 * plan or write a row's use status back.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.constants.CostDimensionConstant;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.cad.formplugin.base.PermitItemEnum;

/**
 * @description: 成本配置方案BILL的事件
 */
public class CostConfigPlanEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Used only by hyperLinkClick, to record that the change log list was opened.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Key of the entry grid, with one row per linked config bill. afterCreateNewData and
     * hyperLinkClick spell the same key as a literal, so renaming it means changing those places
     * too.
     */
    private static final String ENTRY = "configinfoentity";

    /**
     * Registers listeners before any data is bound, so the F7 filters are in place before the user
     * can open a lookup.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the grid routes clicks on the costconfig and operate columns
        // to hyperLinkClick.
        EntryGrid entryGrid = this.getView().getControl(ENTRY);
        entryGrid.addHyperClickListener(this);
        // 设置基础资料字段的F7过滤规则
        initF7Filter();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Field enablement is set here, before binding, so the first render already shows the right
     * locked and hidden state.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initFieldEnable();
    }

    /**
     * Runs after data is bound: it stamps the app number, sets cost account visibility and, if
     * requested, runs the copy flow.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The app number comes from the show parameter, not from stored data, so each opening
        // writes it again.
        String appId = this.getView().getFormShowParameter().getAppId();
        this.getModel().setValue("appnum", appId);
        // Clears the change flag that the setValue above raised, so opening the form does not by
        // itself count as an edit.
        this.getModel().setDataChanged(Boolean.FALSE);

        setCostAccountVisible();
        // 父页面标记了复制时执行复制
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            // The parent list puts an iscopy marker in its page cache when this form is opened for
            // copying.
            if (pageCache.get("iscopy") != null) {
                this.billCopy();
                // Removing the marker after one use stops later forms opened from the same list
                // from copying again.
                pageCache.remove("iscopy");
            }
        }

    }


    /**
     * Shows the cost account field only for five cost bill ids. In new-data status it also picks a
     * default account. propertyChanged calls it again whenever costbill changes.
     */
    private void setCostAccountVisible() {
        // The costbill reference id is a string form id and is compared to literals. For example,
        // "cad_planwork" is not in the list, so the field is hidden.
        String costBill = this.getModel().getDataEntity().getString("costbill.id");
        boolean isCostAccountVisible = "cad_mfgfeebill".equals(costBill) || "sca_diycostdriver".equals(costBill)
                || "cad_planfeebill".equals(costBill) || "cad_plancostdriver".equals(costBill) || "cad_planresource".equals(costBill);
        getView().setVisible(isCostAccountVisible, "costaccount");
        // When the field is hidden, any leftover account is cleared so that a value the user
        // cannot see is not saved.
        if (!isCostAccountVisible) {
            Object costAccount = this.getModel().getDataEntity().get("costaccount");
            if (costAccount != null) {
                this.getModel().setValue("costaccount", null);
            }

        } else {
            // The default is applied only in ADDNEW status and only while no account is chosen, so
            // an edited plan never has its account replaced.
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(status)) {
                // 新增状态下，若只有一个启用的成本账簿则设为默认值
                Object costAccount = this.getModel().getDataEntity().get("costaccount");
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org != null && costAccount == null) {
                    QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(org.getLong("id"), null,
                            this.getView().getFormShowParameter().getAppId());
                    // Loads the ids of cost accounts enabled for this org and app, using the same
                    // filter that the cost account F7 applies.
                    List<Object> costAccountIds = QueryServiceHelper.queryPrimaryKeys("cal_bd_costaccount", enabledCostAccountIdsFilter.toArray(), null, -1);
                    // The account is filled in only when exactly one enabled account exists. With
                    // zero or two or more, the field is left empty for the user.
                    if (!CadEmptyUtils.isEmpty(costAccountIds) && costAccountIds.size() == 1) {
                        this.getModel().setValue("costaccount", costAccountIds.get(0));
                    }
                }
            }
        }
    }

    /**
     * Turns the loaded source plan into a plan of the list's selected org and saves it. It is
     * reached through afterDoOperation after a confirmed copy.
     */
    private void billCopy() {
        // Must run before org and preset are overwritten below, because expirePresetConfig reads
        // the source plan's current org and preset values from the model.
        this.expirePresetConfig();

        // This is the org that passed the permission and same-org checks in beforeDoOperation.
        long selOrgId = this.getListSelOrg();
        // 给基本信息赋值
        this.getModel().setValue("org", selOrgId);
        // 预设改为否
        this.getModel().setValue("preset", false);
        // 复制的备注设为空
        this.getModel().setValue("remark", null);
        // 给分录赋值
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY);
        // Each row whose config reference is missing or has id 0 keeps its value. Each other row
        // is pointed at a new copy of its config bill made for the target org.
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject costConfig = (DynamicObject) this.getModel().getValue("costconfig", i);
            if (costConfig != null && !CadEmptyUtils.isEmpty(costConfig.getLong("id"))) {
                Long id = CostConfigService.copyConfigBill(selOrgId, costConfig.getLong("id"));
                this.getModel().setValue("costconfig", id, i);
                // The source bill column of a copied row is locked so that the row stays tied to
                // its copied config.
                this.getView().setEnable(false, i, "sourcebill");
            }
        }
        // Saves right away, so the copied plan and its copied config bills are persisted together,
        // without waiting for the user to click save.
        this.getView().invokeOperation("save", OperateOption.create());
        // After the save, the toolbar shows the buttons of an editable own plan. The header keys
        // stay locked because the copied entries depend on them.
        this.getView().setVisible(true, "bar_save", "bar_disable", "config", "bar_delete");
        this.getView().setEnable(false, "number", "org", "costaccount",
                "costbill", "calmethod", "costcalcdimension", "preset");
        this.getView().setEnable(true, ENTRY, "advconbaritemap", "advconbaritemap1", "advconbaritemap2", "advconbaritemap3");
    }

    /**
     * Detaches a stored preset plan when the root org's preset plan is copied into the root org.
     * The stored plan has the same cost bill, calculation method, dimension and app, and it is
     * detached by setting its org to 0.
     */
    private void expirePresetConfig() {
        long listSelOrg = this.getListSelOrg();
        long orgId = this.getModel().getDataEntity().getLong("org.id");

        boolean preset = this.getModel().getDataEntity().getBoolean("preset");
        // 在根组织下复制预设配置方案时，使原来的预设配置方案失效
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // All three conditions must hold, so copying from or into any other org never changes
        // stored plans.
        if (listSelOrg == rootOrgId && orgId == rootOrgId && preset) {
            // The filter matches plans by org, preset flag, cost bill, calculation method,
            // dimension and app number, all taken from the current model.
            QFilter filter = new QFilter("org", "=", rootOrgId);
            filter.and("preset", "=", true);
            filter.and("costbill", "=", this.getModel().getDataEntity().getString("costbill.id"));
            filter.and("calmethod", "=", this.getModel().getDataEntity().getString("calmethod"));
            filter.and("costcalcdimension", "=", this.getModel().getDataEntity().getLong("costcalcdimension.id"));
            filter.and("appnum", "=", this.getView().getFormShowParameter().getAppId());
            // queryOne returns a single matching row. If no row matches, nothing is changed.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costconfigplan", "id",
                    new QFilter[]{filter});
            if (dynamicObject != null) {
                long id = dynamicObject.getLong("id");
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_costconfigplan");
                DynamicObject result = BusinessDataServiceHelper.loadSingle(id, mainEntityType);
                // Org 0 takes the old preset out of the root org. beforeDoOperation refuses to
                // copy any plan whose org is 0.
                result.set("org", 0L);

                // Saves the full loaded object, not the query row, so that all other fields of the
                // detached plan are kept.
                SaveServiceHelper.save(new DynamicObject[]{result});
            }
        }
    }

    /**
     * Returns the list's selected org, or 0 when there is no parent view or the parent cache has
     * no org entry.
     */
    private Long getListSelOrg() {
        // 从父页面缓存中取查询组织
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            String orgId = (String) pageCache.get("org");
            if (orgId != null) {
                // The cached value is a JSON array, and only its first element is used. For
                // example, ["1001","1002"] gives 1001. An empty array would throw at get(0).
                List<Object> list = SerializationUtils.fromJsonString(orgId, List.class);
                return Long.parseLong(list.get(0).toString());
            }
        }
        // 0 means no list org. For example, in ADDNEW status initBillTitle then writes 0 into org.
        return 0L;
    }

    /**
     * Reacts to field edits. A new calculation method re-derives the dimension, and a new cost
     * bill decides whether the calculation method and cost account can be edited.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only calmethod and costbill are handled. Other fields fall through to default and are
        // not changed.
        switch (proName) {
            case "calmethod":
                // 成本计算方法发生变化
                this.dimensionEnable();
                break;
            case "costbill":
                // 当选则成本单据时，控制成本计算方式的内容是否可编辑
                Object newValue = e.getChangeSet()[0].getNewValue();
                // Clearing the cost bill leaves the calculation method's enabled state as it was,
                // but account visibility is still re-evaluated below.
                if (newValue != null) {
                    DynamicObject entityDy = (DynamicObject) newValue;
                    String number = entityDy.getString("number");
                    // Eight cost bill numbers allow editing the calculation method. Any other
                    // bill, for example cad_costobject, disables it but keeps its value.
                    boolean enable = "cad_mfgfeebill".equals(number)
                            || "sca_resourceuse".equals(number)
                            || "sca_diycostdriver".equals(number)
                            || "sca_workqtycollec".equals(number)
                            || "cad_planfeebill".equals(number)
                            || "cad_planresource".equals(number)
                            || "cad_planwork".equals(number)
                            || "cad_plancostdriver".equals(number);
                    this.getView().setEnable(enable, "calmethod");
                }
                // Runs for every costbill change, including a change to null. With null the
                // account is hidden and cleared.
                this.setCostAccountVisible();
                break;
            default:
                break;
        }
    }

    /**
     * Checks operations before they run and may cancel them. Copy in particular is cancelled once
     * for confirmation and then allowed on the second pass.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        IDataModel model = this.getModel();
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "config":
                // The config operation is cancelled here only when validation fails. Otherwise the
                // plan is saved and the config form is opened.
                this.openPageCostConfigBill(e);
                break;
            case "deleteentry":
                CostConfigService.deleteEntry(model, getView(), e);
                break;
            // A plan that was never saved has id 0 and skips the linked-config cleanup, because
            // nothing of it is stored yet.
            case "delete":
                long id = this.getModel().getDataEntity().getLong("id");
                // The delete service receives the list org and the plan id in a one-element set,
                // together with the event, which it can cancel.
                if (!CadEmptyUtils.isEmpty(id)) {
                    Set<Long> ids = new HashSet<Long>();
                    ids.add(id);
                    CostConfigService.delCostConfigByPlanBillIds(e, getListSelOrg(), ids, getView());
                }
                break;
            // Copy checks, in order: a list org exists, the user may create in that org, the plan
            // is not detached (org 0), the plan does not already belong to the list org, and the
            // user has confirmed.
            case "copy":
                Long listSelOrg = this.getListSelOrg();
                // With no list org the method returns without cancelling, so copy goes on without
                // any of the checks below.
                if (CadEmptyUtils.isEmpty(listSelOrg)) {
                    return;
                }
                // Copy needs the create permission of this bill entity in the target list org, not
                // a separate copy permission.
                boolean permission = PermissionHelper.checkPermission(this.getView().getFormShowParameter().getAppId(), listSelOrg, this.getBillEntityId(), PermitItemEnum.ITEM_NEW.getKey());
                if (!permission) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“复制”权限，请联系管理员。", "CostConfigPlanEditPlugin_11", "macc-cad-formplugin"), this.getBillEntityName()));
                    e.setCancel(true);
                    return;
                }

                // Org 0 marks a plan that expirePresetConfig has detached, and such plans cannot
                // be copied.
                long orgId = this.getModel().getDataEntity().getLong("org.id");
                if (orgId == 0) {
                    String tips = ResManager.loadKDString("当前方案不允许复制。", "CostConfigPlanEditPlugin_10", "macc-cad-formplugin");
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                    return;
                }
                // Long == long compares the numbers because the long operand forces unboxing. For
                // example, list org 1001 and plan org 1001 means the plan is already the org's
                // own.
                if (listSelOrg == orgId) {
                    String tips = ResManager.loadKDString("当前组织下已有配置方案，不允许复制。", "CostConfigPlanEditPlugin_0", "macc-cad-formplugin");
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                    return;
                }
                // 首次操作先弹出确认框，确认后再次执行复制
                if (this.getPageCache().get("confirmCopy") == null) {
                    // First pass: the confirm dialog is shown, the operation is cancelled and the
                    // confirmCopy marker is cached. confirmCallBack then invokes copy again, and
                    // that second pass finds the marker.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmCopy", this);
                    String confirmTip = ResManager.loadKDString("该操作将在在当前查询组织下创建新方案，现有方案将不再适用于当前组织，确认复制吗？", "CostConfigPlanEditPlugin_1", "macc-cad-formplugin");
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, confirmCallBacks);
                    e.setCancel(true);
                    // The marker is put after showConfirm, but the dialog answer only arrives in a
                    // later request, so the marker is in place when confirmCallBack runs.
                    this.getPageCache().put("confirmCopy", "true");
                    return;
                }

                // Second pass: the marker is removed so that the next copy click asks again. The
                // operation then continues, and afterDoOperation runs billCopy.
                this.getPageCache().remove("confirmCopy");
                break;
            case "configenable":
            case "configdisable":
                // The rows come from the grid selection. If no row is selected, the tip is shown
                // and the operation is cancelled.
                int[] selectRows = this.getSelectEntryRowIndex();
                if (selectRows == null || selectRows.length == 0) {
                    String tips = ResManager.loadKDString("配置单启用/禁用前请先选择行号。", "CostConfigPlanEditPlugin_2", "macc-cad-formplugin");
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                    return;
                }
                // Each selected row gets use status "1" for enable or "0" for disable in the
                // model. Persisting the change is left to a later save.
                for (int i = 0; i < selectRows.length; i++) {
                    if ("configenable".equals(operateKey)) {
                        this.getModel().setValue("usestatus", "1", selectRows[i]);
                    } else {
                        this.getModel().setValue("usestatus", "0", selectRows[i]);
                    }
                }
                break;
        }
    }

    /**
     * Handles the copy confirmation. Yes runs copy again, which now finds the cached marker. No
     * removes the marker so that the next attempt asks again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            // 复制
            case "confirmCopy":
                // invokeOperation goes back through beforeDoOperation, where the marker lets copy
                // pass this time.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.getView().invokeOperation("copy", OperateOption.create());
                } else {
                    this.getPageCache().remove("confirmCopy");
                }
                break;
        }
    }

    /**
     * Fills defaults on a new plan: the log link text on each existing entry row and, when the
     * caller passed one, the cost bill.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection configInfoEntity = this.getModel().getDataEntity().getDynamicObjectCollection("configinfoentity");
        // Entry rows can already exist on new data. Each gets the same link text that
        // setOperateColumn writes.
        if (configInfoEntity != null && configInfoEntity.size() > 0) {
            configInfoEntity.forEach(obj -> obj.set("operate", ResManager.loadKDString("联查变更日志", "CostConfigPlanEditPlugin_12", "macc-cad-formplugin")));
        }
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object costBill = fsp.getCustomParam("costbill");
        // Values that are null or empty as text are skipped, so the cost bill keeps its own
        // default.
        if (costBill != null && !CadEmptyUtils.isEmpty(String.valueOf(costBill))) {
            // 传入了成本单据时设为默认值
            this.getModel().setValue("costbill", costBill);
        }
    }

    /**
     * 获取所有选中行的行号
     */
    private int[] getSelectEntryRowIndex() {
        // Returns the grid's selected row indexes. configenable and configdisable treat null or an
        // empty array as no selection.
        EntryGrid entryGrid = this.getView().getControl(ENTRY);
        return entryGrid.getSelectRows();
    }

    /**
     * Runs after operations finish: copy calls billCopy, and a successful save purges the entry
     * rows marked as deleted.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // The copy operation itself only leaves the copied data in the model. billCopy finishes
        // the copy by moving the plan to the list org and copying its entries.
        if ("copy".equals(operateKey)) {
            this.billCopy();
        }
        // The rows removed by deleteentry are deleted for good only once the save succeeds, so a
        // failed save keeps them.
        if ("save".equals(operateKey) && e.getOperationResult().isSuccess()) {
            // 保存成功后删除被删除的行
            CostConfigService.realDeleteEntry(this.getView());
            // After a save the plan exists, so the new and delete buttons that ADDNEW status hid
            // are shown again.
            this.getView().setVisible(true, "bar_new", "bar_delete");
        }
    }

    /**
     * 打开成本配置单据界面
     */
    private void openPageCostConfigBill(BeforeDoOperationEventArgs e) {
        // Checks, in order, org, cost bill, cost account (for two bills only), calculation method
        // and dimension. The first missing one shows its tip and cancels the config operation.
        IDataModel model = this.getModel();
        long orgId = model.getDataEntity().getLong("org.id");
        if (CadEmptyUtils.isEmpty(orgId)) {
            String tips = ResManager.loadKDString("请填写核算组织。", "CostConfigPlanEditPlugin_3", "macc-cad-formplugin");
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        // The cost bill is checked by its reference id. The same id decides below whether a cost
        // account is required.
        String costBillId = model.getDataEntity().getString("costbill.id");
        if (CadEmptyUtils.isEmpty(costBillId)) {
            String tips = ResManager.loadKDString("请选择成本单据。", "CostConfigPlanEditPlugin_4", "macc-cad-formplugin");
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        // 只有资源使用单和制造费用单才需要填写成本账簿
        if("cad_mfgfeebill".equals(costBillId) || "cad_planresource".equals(costBillId)){
            // The account is required only for cad_mfgfeebill and cad_planresource, although
            // setCostAccountVisible shows the field for five bills.
            Object costAccount = model.getDataEntity().get("costaccount");
            if(costAccount == null){
                String tips = ResManager.loadKDString("请选择成本账簿。", "CostConfigPlanEditPlugin_9", "macc-cad-formplugin");
                this.getView().showTipNotification(tips);
                e.setCancel(true);
                return;
            }
        }

        // calmethod is read as a raw string value. An empty value is rejected here.
        String calMethod = model.getDataEntity().getString("calmethod");
        if (CadEmptyUtils.isEmpty(calMethod)) {
            String tips = ResManager.loadKDString("请选择成本计算方法。", "CostConfigPlanEditPlugin_5", "macc-cad-formplugin");
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        // getLong of a missing dimension is checked with CadEmptyUtils.isEmpty, which here stands
        // for "not chosen".
        Long dimensionId = model.getDataEntity().getLong("costcalcdimension.id");
        if (CadEmptyUtils.isEmpty(dimensionId)) {
            String tips = ResManager.loadKDString("请选择成本核算维度。", "CostConfigPlanEditPlugin_6", "macc-cad-formplugin");
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        // 保存后打开成本配置单据
        long costAccountId = model.getDataEntity().getLong("costaccount.id");
        // The plan is saved first so the new config form gets a stored plan id. If the save fails,
        // no form opens.
        OperationResult result = this.getView().invokeOperation("save", OperateOption.create());
        if (result.isSuccess()) {
            // Opens the config form in a new main tab in ADDNEW status. The header values
            // validated above are passed as custom params.
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("cad_costcollectconfig");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 所属组织
            billShowParameter.getCustomParams().put("orgId", orgId);
            // 成本账簿
            billShowParameter.getCustomParams().put("costAccountId", costAccountId);
            // 成本单据
            billShowParameter.getCustomParams().put("costBillId", costBillId);
            // 成本计算方法
            billShowParameter.getCustomParams().put("calMethod", calMethod);
            // 成本核算维度
            billShowParameter.getCustomParams().put("dimensionId", dimensionId);
            //类型
            billShowParameter.getCustomParams().put("type", "ADDNEW");
            // The status and the type param both say ADDNEW, so the child form creates a new
            // config instead of loading one.
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            //配置方案id
            billShowParameter.getCustomParams().put("configPlanId", this.getModel().getDataEntity().getLong("id"));

            // The configSaveCallBack action id makes closedCallBack resave this plan after the
            // config form closes.
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "configSaveCallBack"));
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * Handles child forms closing. The config form opened by the config operation triggers a
     * resave, and the one opened from a grid link returns a row's use status.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("configSaveCallBack".equals(e.getActionId())) {
            // Saves the form's full data entity directly, without running this form's save
            // operation.
            DynamicObject save = getModel().getDataEntity(true);
            SaveServiceHelper.save(new DynamicObject[]{save});
        } else if ("change_usestatus".equals(e.getActionId())) {
            // The child returns a map with the new use status and the row index it was given in
            // hyperLinkClick. A null or empty map changes nothing.
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (!CadEmptyUtils.isEmpty(returnData)) {
                // toString is called on the map value, so the child must put a usestatus key
                // whenever it returns data.
                String status = returnData.get("usestatus").toString();
                int indexInConfigPlan = (Integer) returnData.get("indexinconfigplan");
                this.getModel().setValue("usestatus", status, indexInConfigPlan);
                // The status came from the child form, so the change flag is cleared and this
                // write does not count as an unsaved edit here.
                getModel().setDataChanged(false);
            }
        }
    }

    /**
     * The order matters. initCostDimension sets the default dimension, and initBillTitle puts the
     * list org into org in ADDNEW before initEnable compares that org with the list org.
     */
    private void initFieldEnable() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        this.initCostDimension(status);
        this.initBillTitle(status);
        this.initEnable(status);
        this.setOperateColumn(status);
    }

    /**
     * 预设且非新增状态时隐藏操作列，否则为每行设置“联查变更日志”
     */
    private void setOperateColumn(OperationStatus status) {
        // Preset plans outside ADDNEW hide the log column. Every other plan gets the link text on
        // each row, which hyperLinkClick then reacts to.
        Boolean preset = (Boolean) this.getModel().getValue("preset");
        if (preset && !status.equals(OperationStatus.ADDNEW)) {
            this.getView().setVisible(false, "operate");
            return;
        }
        // The text is written for each current row, so rows added later get it only through
        // afterCreateNewData or the next bind.
        int count = this.getModel().getEntryRowCount(ENTRY);
        for (int i = 0; i < count; i++) {
            this.getModel().setValue("operate", ResManager.loadKDString("联查变更日志", "CostConfigPlanEditPlugin_7", "macc-cad-formplugin" ), i);
        }
    }

    /**
     * Sets toolbar and field state in stages. Later stages can undo earlier ones, and the isLock
     * stage runs last, so it always wins.
     */
    private void initEnable(OperationStatus status) {
        Long listSelOrg = this.getListSelOrg();
        long orgId = this.getModel().getDataEntity().getLong("org.id");

        // Outside ADDNEW, a preset plan or a plan of another org is read-only. For example, a plan
        // of org 2002 viewed from list org 1001 loses save, disable and delete.
        if (!status.equals(OperationStatus.ADDNEW) && (this.getModel().getDataEntity().getBoolean("preset") || listSelOrg != orgId)) {
            this.getView().setVisible(false, "bar_save", "bar_disable", "bar_delete");
            this.getView().setEnable(false, "fs_baseinfo");
            this.getView().setEnable(false, ENTRY, "advconbaritemap", "advconbaritemap1", "advconbaritemap2", "advconbaritemap3");
        }
        // 非编辑状态或方案属于查询组织时，隐藏复制按钮
        if (!status.equals(OperationStatus.EDIT) || orgId == listSelOrg) {
            // Copy is offered only in EDIT status, and only for a plan inherited from another org,
            // because copying into its own org is refused.
            this.getView().setVisible(false, "bar_copy");
        }
        // 新增状态时，隐藏新增、删除，显示保存、禁用、配置
        if (OperationStatus.ADDNEW.equals(status)) {
            // In ADDNEW status this stage re-enables what the read-only stage could have locked.
            // Save, disable and config are shown, and new and delete are hidden until the first
            // save.
            this.getView().setVisible(false, "bar_new", "bar_delete");
            this.getView().setVisible(true, "bar_save", "bar_disable", "config");
            this.getView().setEnable(true, "fs_baseinfo");
            this.getView().setEnable(true, ENTRY, "advconbaritemap", "advconbaritemap1", "advconbaritemap2", "advconbaritemap3");
        }

        // isLock is an optional custom param of type Boolean. If it is absent, it counts as false.
        Boolean isLock = this.getView().getFormShowParameter().getCustomParam("isLock") == null ? Boolean.FALSE : (Boolean) this.getView().getFormShowParameter().getCustomParam("isLock");
        // A locked plan hides save and delete and disables the grid bar items, whatever the
        // earlier stages chose.
        if (isLock) {
            this.getView().setVisible(false, "bar_save", "bar_delete");
            this.getView().setEnable(false, "advconbaritemap", "advconbaritemap1", "advconbaritemap2", "advconbaritemap3");
        }

    }

    /**
     * Decides whether the header can be edited. A plan with entry rows keeps its key header fields
     * fixed, because the linked configs were built for them.
     */
    private void initBillTitle(OperationStatus status) {
        // In EDIT status with no entry rows, the whole base info panel stays editable so the
        // header can still be corrected.
        if (OperationStatus.EDIT.equals(status)) {
            int count = this.getModel().getEntryRowCount(ENTRY);
            if (count > 0)
                this.getView().setEnable(false, "number", "org", "costaccount", "costbill", "calmethod", "costcalcdimension");
            else
                this.getView().setEnable(true, "fs_baseinfo");
        }

        // 新增状态时，组织默认查询组织
        if (OperationStatus.ADDNEW.equals(status)) {
            // A new plan belongs to the list's selected org by default. The org field itself is
            // not re-enabled here.
            this.getModel().setValue("org", this.getListSelOrg());
            this.getView().setEnable(Boolean.TRUE, "number", "costaccount", "costbill", "costcalcdimension");
        }
    }

    /**
     * Loads the calculation method choices for the current app, locks the dimension unless the
     * method is BIZTYPE_CU and, in ADDNEW status, fills the dimension that matches the method.
     */
    private void initCostDimension(OperationStatus status) {
        String appId = AppIdHelper.getCurAppNum(getView());
        // The combo items depend on the app number, so each app offers only its own calculation
        // methods.
        List<ComboItem> comboItems = CostObjectHelper.getCalMthodComboItem(appId);
        ComboEdit calMethodComboEdit = this.getControl("calmethod");
        calMethodComboEdit.setComboItems(comboItems);
        // 只有成本计算方法为BIZTYPE_CU时，核算维度才可编辑
        String calMethod = this.getModel().getDataEntity().getString("calmethod");
        // The dimension can be edited only when the method is BIZTYPE_CU. An empty method also
        // locks it.
        if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)) {
            this.getView().setEnable(false, "costcalcdimension");
        }

        // 新增状态时，根据成本计算方法赋默认值
        if (OperationStatus.ADDNEW.equals(status)) {
            // This is the same method-to-dimension mapping as in dimensionEnable. Both must change
            // together. A method without a branch here, such as BIZTYPE_CU, gets no default.
            if (CostObjectEnum.BIZTYPE_RO.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.RO_ID);
            } else if (CostObjectEnum.BIZTYPE_SO.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SO_ID);
            } else if (CostObjectEnum.BIZTYPE_PZ.getValue().equals(calMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.PZ_FL_ID);
            } else if (CostObjectEnum.BIZTYPE_SW.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SW_ID);
            } else if (CostObjectEnum.BIZTYPE_SP.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SP_ID);
            }

            // The view is refreshed so that a dimension set before binding appears on screen.
            this.getView().updateView("costcalcdimension");
        }
    }

    /**
     * 设置基础资料字段的F7过滤规则
     */
    protected void initF7Filter() {
        // Adds lookup filters to four basedata fields. Each filter runs when its F7 list opens, so
        // it uses the model values of that moment.
        String appNum = this.getView().getFormShowParameter().getAppId();
        BasedataEdit costAccountInput = this.getControl("costaccount");
        // The org is read when the lookup opens, not when the listener is registered, so changing
        // org changes the accounts offered.
        costAccountInput.addBeforeF7SelectListener(evt -> {
            // 机构
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // 过滤条件
            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            // 现有过滤条件
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Without an org, the added filter asks for id -1, so the account list shows nothing
            // instead of every account.
            if (CadEmptyUtils.isEmpty(org)) {
                // 未选组织时不显示任何成本账簿
                qFilters.add(new QFilter("id", "=", -1L));
                return;
            }

            // Offers only the accounts enabled for the chosen org and current app.
            // setCostAccountVisible uses the same filter for its single-account default.
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(org.getLong("id"), null,
                    this.getView().getFormShowParameter().getAppId());
            qFilters.add(enabledCostAccountIdsFilter);
        });
        // 成本单据 过滤规则：满足当前组件可支持成本单据配置的单据
        BasedataEdit costBill = this.getControl("costbill");
        // appNum was captured when the listener was registered, unlike the account filter, which
        // reads the app id again on each open.
        costBill.addBeforeF7SelectListener(evt -> {
            // 过滤条件
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            // 现有过滤条件
            List<QFilter> qFilters = filterParameter.getQFilters();
            // 可选成本单据的编码
            Set<String> numbers = new HashSet<>(10);
            // The eca app gets five numbers. Every other app gets a base set of seven, plus extras
            // for aca and sca. For example, sca ends with 12 numbers and aca with 8.
            if ("eca".equals(appNum)) {
                numbers.add("cad_costobject");
                numbers.add("aca_matalloc");
                numbers.add("cad_mfgfeebill");
                numbers.add("eca_workhoursfee");
                numbers.add("sca_diycostdriver");
            } else {
                // These are the seven numbers shared by every app other than eca.
                numbers.add("cad_costobject");
                numbers.add("cad_factnedoutputbill");
                numbers.add("cad_plannedoutputbill");
                numbers.add("sca_resourceuse");
                numbers.add("cad_mfgfeebill");
                numbers.add("sca_diycostdriver");
                numbers.add("sca_workqtycollec");
                // For aca, one background parameter decides whether aca_matalloc or
                // aca_matusecollect is offered, and never both.
                if ("aca".equals(appNum)) {
                    if(CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)){
                        numbers.add("aca_matalloc");
                    }else {
                        numbers.add("aca_matusecollect");
                    }

                }
                // sca adds its own material use bill and four plan bills, and the plan bills are
                // among those that make the cost account visible.
                if ("sca".equals(appNum)) {
                    numbers.add("sca_matusecollect");
                    numbers.add("cad_planfeebill");
                    numbers.add("cad_planresource");
                    numbers.add("cad_planwork");
                    numbers.add("cad_plancostdriver");
                }
            }
            // The cost bill must match one of the collected numbers. The filter is added to the
            // existing filters, so earlier conditions still apply.
            QFilter numberFilter = new QFilter("number", "in", numbers);
            qFilters.add(numberFilter);
        });

        // 成本核算维度
        BasedataEdit costCalcDimension = this.getControl("costcalcdimension");
        // Only non-preset, enabled dimensions can be chosen by hand. Preset dimensions are filled
        // in by code from the calculation method.
        costCalcDimension.addBeforeF7SelectListener(evt -> {
            // 过滤条件
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            // 现有过滤条件
            List<QFilter> qFilters = filterParameter.getQFilters();
            QFilter filter = new QFilter("preset", "=", false);
            filter.and("enable", "=", true);
            qFilters.add(filter);
        });
        // 配置方案的F7过滤
        BasedataEdit costConfig = this.getControl("costconfig");
        // The filter on config bill lookups in the grid is the same one: non-preset and enabled
        // only.
        costConfig.addBeforeF7SelectListener(evt -> {
            // 过滤条件
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            // 现有过滤条件
            List<QFilter> qFilters = filterParameter.getQFilters();
            QFilter filter = new QFilter("preset", "=", false);
            filter.and("enable", "=", true);
            qFilters.add(filter);
        });
    }

    /**
     * Runs when the calculation method changes. BIZTYPE_CU clears the dimension for manual choice,
     * and any other method locks it and fills its default.
     */
    private void dimensionEnable() {
        // 根据计算方法，控制核算维度是否可以编辑
        String calMethod = this.getModel().getDataEntity().getString("calmethod");
        // Clearing before enabling makes the user pick again. A dimension derived from the
        // previous method is not kept.
        if (CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)) {
            this.getModel().setValue("costcalcdimension", null);
            this.getView().setEnable(true, "costcalcdimension");
        } else {
            // If the method has no branch below, the dimension stays locked with whatever value it
            // had before.
            this.getView().setEnable(false, "costcalcdimension");
            if (CostObjectEnum.BIZTYPE_RO.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.RO_ID);
            } else if (CostObjectEnum.BIZTYPE_SO.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SO_ID);
            } else if (CostObjectEnum.BIZTYPE_PZ.getValue().equals(calMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.PZ_FL_ID);
            } else if (CostObjectEnum.BIZTYPE_SW.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SW_ID);
            } else if (CostObjectEnum.BIZTYPE_SP.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SP_ID);
            }
        }
        // The view is refreshed because the model value can change without an edit by the user.
        this.getView().updateView("costcalcdimension");
    }

    /**
     * 点击配置单打开成本配置收集单页面，点击操作列联查变更日志
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The plan's org is read once and used both for choosing edit or view mode and as the log
        // filter.
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        String fieldName = e.getFieldName();
        // Only the costconfig and operate columns react. Clicks on other hyperlink fields do
        // nothing.
        if ("costconfig".equals(fieldName)) {
            // The config id and use status are read from the clicked row. The row index is also
            // sent to the child form so that its result comes back to the same row.
            long configId = ((DynamicObject) this.getModel().getEntryEntity("configinfoentity").get(e.getRowIndex())).getDynamicObject("costconfig").getLong("id");
            int usestatus = ((DynamicObject) this.getModel().getEntryEntity("configinfoentity").get(e.getRowIndex())).getInt("usestatus");
            // A config id of 0 opens nothing.
            if (!CadEmptyUtils.isEmpty(configId)) {
                Long listSelOrg = this.getListSelOrg();
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("cad_costcollectconfig");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setPkId(configId);
                formShowParameter.setCustomParam("parentview", "costconfigbill");
                formShowParameter.setCustomParam("type", "EDIT");
                // closedCallBack reads this index back from the returned map to update the row's
                // use status.
                formShowParameter.setCustomParam("indexinconfigplan", e.getRowIndex());
                formShowParameter.setCustomParam("usestatus", usestatus);
                formShowParameter.setCustomParam("preset", this.getModel().getValue("preset"));
                // CLOSEDCALLBACK 关闭回调
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "change_usestatus"));
                // The plan's own org can edit its config bills. A plan inherited from another org
                // opens them read-only.
                if (listSelOrg == orgId) {
                    formShowParameter.setStatus(OperationStatus.EDIT);
                } else {
                    formShowParameter.setStatus(OperationStatus.VIEW);
                }
                this.getView().showForm(formShowParameter);
            }
        }
        // Opens the change log list for the clicked row's config bill, filtered by plan org and
        // config number, and then records the lookup in the operation log.
        if ("operate".equals(fieldName)) {
            // 跳出联查变更日志
            DynamicObject costconfig = ((DynamicObject) this.getModel().getEntryEntity(ENTRY).get(e.getRowIndex())).getDynamicObject("costconfig");
            // A row without a config has no number to filter the log by, so nothing opens.
            if (costconfig == null) {
                return;
            }
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("cad_configbilllog");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The filter panels are hidden, so the list stays limited to the org and bill number
            // passed below.
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.getCustomParams().put("org", orgId);
            showParameter.getCustomParams().put("billno", costconfig.getString("number"));
            this.getView().showForm(showParameter);
            String opType = ResManager.loadKDString("联查变更日志", "CostConfigPlanEditPlugin_7", "macc-cad-formplugin");
            String checkType = ResManager.loadKDString("配置方案变更日志", "CostConfigPlanEditPlugin_8", "macc-cad-formplugin" );
            // The log entry is written after showForm and uses the current request context and
            // this form's app id.
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_configbilllog", this.getView().getFormShowParameter().getAppId());

        }
    }

    /**
     * Gives the entity type name, which beforeDoOperation uses as the entity id in the copy
     * permission check.
     */
    private String getBillEntityId() {
        return this.getModel().getDataEntityType().getName();
    }
    /**
     * Gives the form name shown in the copy permission error message.
     */
    private String getBillEntityName() {
        return this.getView().getFormShowParameter().getFormName();
    }
}
