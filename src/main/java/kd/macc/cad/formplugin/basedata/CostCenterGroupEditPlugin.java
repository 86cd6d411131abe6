/*
 * Form plugin for cost center group bills. It limits the cost center and manufacturing org
 * selectors, fills default values when a bill opens, and checks delete, save and unaudit before
 * they run. It asks the user to confirm a save when an effective group already covers the chosen
 * cost centers. After a successful unaudit with effective-time control on, it keeps an expired,
 * audited copy of each bill and restarts the original's validity from now. Saving after that
 * confirmation goes through confirmCallBack, which runs save again with the CONFIRM_BACK option so
 * the duplicate check is skipped the second time.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本中心组单据页面插件
 */
public class CostCenterGroupEditPlugin extends AbstractBillPlugIn {

    /**
     * Operation key run after audit and unaudit so the form shows the values stored by those
     * operations.
     */
    private final static String KEY_REFRESH = "refresh";
    /**
     * Serves as the confirm dialog's callback id and as the save option variable; a save carrying
     * this variable skips checkCenterGroupIsExist, which stops the confirm dialog from opening
     * again.
     */
    private static final String CONFIRM_BACK = "confirmSave";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both selector listeners are attached here, so they are in place before the user can open
        // either selector.
        initFilter();
    }

    /**
     * Each listener checks the header fields before the list opens and cancels the selection with
     * a tip when a required org is empty.
     */
    private void initFilter(){
        // 设置成本中心F7过滤条件
        BasedataEdit costCenterInput = (BasedataEdit) this.getControl("costcenter");
        costCenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObject object = this.getModel().getDataEntity().getDynamicObject("org");
            // The filters added below are appended to this list, which belongs to the selector's
            // list filter parameter.
            List<QFilter> qFilters = this.getInputQFilters(evt);
            if(CadEmptyUtils.isEmpty(object)){
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算组织。", "CostCenterGroupEditPlugin_0", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            Long orgId = object.getLong("id");
            // With multiple factories, cost centers come from the chosen manufacturing org.
            // Otherwise they come from the cost center's own accounting org field.
            boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
            if(isEnableMultiFactory){
                List<Long> manuOrgList = new ArrayList<>();
                DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("manuorg");
                if(CadEmptyUtils.isEmpty(dynamicObject)){
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请填写“生产组织”。", "CostCenterGroupEditPlugin_1", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                manuOrgList.add(dynamicObject.getLong("id"));
                Set<Long> costCenterIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgList, this.getView().getFormShowParameter().getAppId());
                // No linked centers produces an explicit id = -1 condition instead of an "in" over
                // an empty set.
                if(costCenterIds.isEmpty()){
                    qFilters.add(new QFilter("id", "=", -1));
                }else{
                    qFilters.add(new QFilter("id", "in", costCenterIds));
                }
            }else{
                QFilter orgQf = new QFilter("accountorg", "=", orgId);
                qFilters.add(orgQf);
            }
            // Cost centers already in entry rows are left out of the list, so the same center
            // cannot be added twice. For example, rows holding centers 101 and 102 add the
            // condition id not in {101, 102}.
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
            Set<Long> centerIds = new HashSet<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                centerIds.add(dynamicObject.getLong("costcenter.id"));
            }
            // The condition is skipped when there are no rows, because "not in" would have an
            // empty set.
            if(!centerIds.isEmpty()){
                QFilter existSelectFilter = new QFilter("id", "not in", centerIds);
                qFilters.add(existSelectFilter);
            }
        });

        // 生产组织F7
        BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if(CadEmptyUtils.isEmpty(org)){
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算组织。", "CostCenterGroupEditPlugin_0", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            Long orgId = org.getLong("id");
            // Only manufacturing orgs under the accounting org on which the user has permission
            // for this entity and app are offered.
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper
                .getUserHasPermProOrgsByAccOrg(orgId, getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        });

    }

    /**
     * The entity name of the model's data entity type is used as the permission key for the
     * manufacturing org lookup.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            // After audit the form is only refreshed.
            case "audit":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "unaudit":
                OperationResult operationResult = e.getOperationResult();
                // When effective-time control is off, a successful unaudit only refreshes. When it
                // is on, each unaudited bill is archived as described in the following steps.
                if (operationResult.isSuccess()){
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    boolean enableEffect = isEnableEffect();
                    if (!enableEffect){
                        this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                        break;
                    }
                    // One timestamp serves as both the copy's expiry and the original's new
                    // effective date, so the two periods meet exactly.
                    Date nowTime = new Date();
                    List<DynamicObject> saveDataLIst = new ArrayList<>(successPkIds.size());
                    Set<Long> ids = new HashSet<>(16);
                    Map<String, Long> billIdMap = new HashMap<>(16);
                    DynamicObject[] dataEntities = BusinessDataServiceHelper.load(
                        successPkIds.toArray(), EntityMetadataCache.getDataEntityType("cad_costcentergroup"));
                    for (DynamicObject dataEntity : dataEntities){
                        // The deep copy becomes the historical record. Its number gets a time
                        // suffix, so "CG001" unaudited at 14:25:30 on 15 March becomes
                        // "CG001-0315142530". It expires now and has status C. The original then
                        // runs from now until the default expiry date.
                        DynamicObject newDataEntity = (DynamicObject)OrmUtils.clone(dataEntity, dataEntity.getDataEntityType(), true, true);
                        String number = dataEntity.getString("number") + "-"
                                + DateUtils.formatDate(new Date(), "MMddHHmmss");
                        newDataEntity.set("number", number);
                        newDataEntity.set("expdate", nowTime);
                        newDataEntity.set("status", "C");
                        saveDataLIst.add(newDataEntity);
                        dataEntity.set("effectdate", nowTime);
                        dataEntity.set("expdate", TimeUtils.getDeFaultExpDate());
                        // The map links each copy's new number back to the original's id so the
                        // copy can be matched after the query below.
                        billIdMap.put(number, dataEntity.getLong("id"));
                        ids.add(dataEntity.getLong("id"));
                    }
                    if (dataEntities != null) {
                        SaveServiceHelper.update(dataEntities);
                    }
                    // The originals' auditor and audit date are read back from the database after
                    // the update, so the copies keep the audit details the originals had.
                    QFilter qFilter = new QFilter("id", "in", ids);
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper
                            .query("cad_costcentergroup", "id,auditor,auditdate", qFilter.toArray());
                    Map<Long,DynamicObject> map = new HashMap<>(20);
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        map.put(dynamicObject.getLong("id"), dynamicObject);
                    }
                    if (saveDataLIst.size() > 0){
                        for (DynamicObject dynamicObject : saveDataLIst) {
                            // Lookup chain: copy number to original id (billIdMap), then original
                            // id to the queried row (map).
                            DynamicObject oldBill = map.get(billIdMap.get(dynamicObject.getString("number")));
                            if (oldBill != null){
                                dynamicObject.set("auditor", oldBill.getLong("auditor"));
                                // Both the auditor reference and its id field are set to the same
                                // value.
                                dynamicObject.set("auditor_id", oldBill.getLong("auditor"));
                                dynamicObject.set("auditdate", oldBill.getDate("auditdate"));
                            }
                        }
                        SaveServiceHelper.save(saveDataLIst.toArray(new DynamicObject[0]));
                    }
                }
                // Refresh happens after every unaudit, whether or not it succeeded.
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()){
            case "delete":
                this.checkDelete(args);
                break;
            case "save":
                RefObject<String> afterConfirm = new RefObject<>();
                // The variable is present only when confirmCallBack starts the save, so the
                // duplicate check runs once per user save.
                if (!operate.getOption().tryGetVariableValue(CONFIRM_BACK, afterConfirm)){
                    this.checkCenterGroupIsExist(args);
                }
                break;
            case "unaudit":
                this.checkUnAudit(args);
                break;
            default:
                break;
        }
    }

    /**
     * isEnableEffect:是否启用生效时间控制，SCA应用始终启用.<br>
     */
    private boolean isEnableEffect() {
        // Outside SCA, the value comes from the org's system parameter for the current app and
        // this entity. It is false when no org is filled.
        if (AppIdHelper.isSCA(this.getView())) {
            return true;
        }
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        boolean enableEffect = false;
        if (!CadEmptyUtils.isEmpty(org)){
            enableEffect = SysParamHelper.getEnableEffectByOrg(org.getLong("id"), AppIdHelper.getCurAppNum(this.getView()),
                    "cad_costcentergroup");
        }
        return enableEffect;
    }

    private void checkDelete(BeforeDoOperationEventArgs e) {
        boolean enableEffect = isEnableEffect();
        if (enableEffect) {
            // A filled effective date means the bill has been through the change flow, so delete
            // is cancelled and changes must go through unaudit.
            Date effectdate = getModel().getDataEntity().getDate("effectdate");
            if (effectdate != null) {
                String tips = String.format(
                        ResManager.loadKDString("删除失败。%s单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。",
                                "CostCenterGroupEditPlugin_2", "macc-cad-formplugin"),
                        getModel().getDataEntity().getString("number"));
                this.getView().showTipNotification(tips);
                e.setCancel(true);
            }
        }
    }

    private void checkUnAudit(BeforeDoOperationEventArgs e){
        boolean enableEffect = isEnableEffect();
        if (enableEffect) {
            // The expiry date is read from the database rather than the form model. Unaudit is
            // cancelled when that date is already before now.
            QFilter qFilter = new QFilter("id", "=",
                    this.getModel().getDataEntity().getLong("id"));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costcentergroup",
                    "id,number,expdate", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date expdate = dynamicObject.getDate("expdate");
                if (expdate != null && expdate.before(new Date())){
                    String tips = String.format(
                            ResManager.loadKDString("%s：反审核失败，数据已经失效，无法进行反审核。", "CostCenterGroupEditPlugin_4", "macc-cad-formplugin"),
                            dynamicObject.getString("number"));
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * checkCenterGroupIsExist:检查成本中心组合是否已经创建
     * @param args
     */
    private void checkCenterGroupIsExist(BeforeDoOperationEventArgs args){
        // An existing group counts only when it has the same org, is enabled, has status C, and is
        // effective now (effectdate <= now <= expdate).
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
        Set<Long> centerIds = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            centerIds.add(dynamicObject.getLong("costcenter.id"));
        }
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("entryentity.costcenter", "in", centerIds);
        qFilter.and("org", "=", this.getModel().getDataEntity().getLong("org.id"));
        qFilter.and("enable", "=", true);
        qFilter.and("status", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">=", nowTime);
        // The query returns one row per matching entry, so rows are grouped by group id. A group
        // whose matching rows equal the number of selected centers triggers the prompt. For
        // example, with selected centers {1, 2}, a group holding 1, 2 and 5 returns two rows,
        // giving size 2 and a match.
        DynamicObjectCollection collection = QueryServiceHelper.query("cad_costcentergroup", "id,number,entryentity.costcenter", qFilter.toArray());
        if (!collection.isEmpty()){
            Map<Long, List<DynamicObject>> map = new HashMap<>();
            for (DynamicObject dynamicObject : collection) {
                map.computeIfAbsent(dynamicObject.getLong("id"), id -> new ArrayList<>()).add(dynamicObject);
            }
            for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
                if (entry.getValue().size() == centerIds.size()){
                    String number = entry.getValue().get(0).getString("number");
                    String tip = String.format(ResManager.loadKDString("当前成本中心组合在成本中心组编码“%s”中已经维护了成本中心组，请确认是否继续保存？",
                            "CostCenterGroupEditPlugin_6", "macc-cad-formplugin")
                    , number);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_BACK, this);
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    // The current save is cancelled. It runs again only if the user answers Yes,
                    // through confirmCallBack.
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes to this plugin's own dialog starts the save again. The option variable's
        // value is not read; its presence alone makes beforeDoOperation skip the duplicate check.
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.equals(CONFIRM_BACK, e.getCallBackId())){
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue(CONFIRM_BACK, "true");
            this.getView().invokeOperation("save", operationOption);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Once an effective date exists, the number is locked, because archived copies are matched
        // and named from it.
        super.afterBindData(e);
        this.initBillDefaultValue();
        Date effectdate = this.getModel().getDataEntity().getDate("effectdate");
        if (effectdate != null){
            this.getView().setEnable(false, new String[]{"number"});
        }
    }

    /**
     * For a new bill, the org comes from the parent page cache, which holds a JSON list; only its
     * first element is used. The manufacturing org is shown and required only when that org uses
     * multiple factories, and otherwise it is cleared to 0. Edit mode applies the same visibility
     * rule to the saved org but does not preset a value.
     */
    private void initBillDefaultValue(){
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        IDataModel model = this.getModel();
        if (OperationStatus.ADDNEW.equals(status)) {
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            String orgs = pageCache.get("org");
            if (!CadEmptyUtils.isEmpty(orgs)){
                List org = (List) SerializationUtils.fromJsonString(orgs, List.class);
                // The element is turned into a string first, so both numeric and string JSON
                // values parse to a Long.
                Long orgId = Long.parseLong(String.valueOf(org.get(0)));
                model.setValue("org", orgId);
                boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                if (orgEnableMultiFactory){
                    this.setVisibleAndMust(true);
                    String manuorg = pageCache.get("manuorg");
                    if (!CadEmptyUtils.isEmpty(manuorg)){
                        // The cached manufacturing org is applied only when the parent page cached
                        // one.
                        model.setValue("manuorg", manuorg);
                    }
                }else{
                    this.setVisibleAndMust(false);
                    model.setValue("manuorg", 0L);
                }
            }
        }
        if (OperationStatus.EDIT.equals(status)){
            long org = this.getModel().getDataEntity().getLong("org.id");
            boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org);
            if (orgEnableMultiFactory){
                this.setVisibleAndMust(true);
            }else{
                this.setVisibleAndMust(false);
                model.setValue("manuorg", 0L);
            }
        }
    }

    // 获取F7列表的过滤条件
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        return qFilters;
    }

    /**
     * Visibility and required input are switched together, so a hidden manufacturing org is never
     * mandatory.
     */
    private void setVisibleAndMust(boolean flag){
        BasedataEdit manuOrgEdit =  (BasedataEdit) this.getControl("manuorg");
        manuOrgEdit.setMustInput(flag);
        this.getView().setVisible(flag, "manuorg");
    }

}
