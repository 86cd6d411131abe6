/*
 * Edit-form plugin for planned output bills. It narrows the cost center, cost object and
 * production org pickers by the chosen accounting org, cost center and the user's permitted
 * production orgs. Imported rows are validated in a fixed order and given defaults before they are
 * saved. New bills take org and cost center values from the form's custom parameters. Bills whose
 * stored source is 3, 4 or 5 get their main fields locked. Field changes cascade: cost center
 * fills accounting org, and cost object fills material and auxiliary property. Save and submit are
 * blocked when another bill already has the same bill number.
 */
package kd.macc.cad.formplugin.yieldcollection;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.formplugin.common.Util;

/**
 * 备货产出
 */
public class PlannedOutputBillEditPlugin extends AbstractBillPlugIn {
    /**
     * Source codes for which setSrcTransmitTime leaves srctransmittime alone; any other source
     * value, including null, makes the transmit time follow bizdate.
     */
    private static String[] BILL_SOURCES = new String[]{"3", "4"};
    @Override
    public void registerListener(EventObject e){
        // Each listener below is a lambda that reads the model when the picker opens, so its
        // filters use the accounting org and cost center current at that moment, not at
        // registration.
        super.registerListener(e);
        BasedataEdit center = (BasedataEdit) this.getControl("costcenter");
        center.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList =  filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            // Cost centers must have a non-zero accounting org and an orgduty of 4; the
            // multi-factory filter below is added only once an accounting org is chosen.
            qList.add(new QFilter("accountorg", "!=", 0L));
            qList.add(new QFilter("orgduty", "=", 4L));
            if(accountorg != null){
              // The production org id goes in as a one-element list; the helper builds a filter
              // from the accounting org id, that list and the form's app id.
              Long manuorgId =  this.getModel().getDataEntity().getLong("manuorg.id");
              List<Long> manuOrgList = new ArrayList<>();
              manuOrgList.add(manuorgId);
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(accountorg.getLong("id"),manuOrgList,getView().getFormShowParameter().getAppId());
                qList.add(costCenterIdFilter);
            }
        });

        BasedataEdit costObject = (BasedataEdit) this.getControl("costobject");
        costObject.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
            // A cost object can only be picked after a cost center; without one the picker is
            // cancelled with a tip, so the cost center filter below always has a key to compare
            // against.
            if (costCenter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("先确认成本中心后再选择成本核算对象。",
                        "PlannedOutputBillEditPlugin_0", "macc-cad-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountOrg != null) {
                qList.add(new QFilter("org", "=", accountOrg.getPkValue()));
            }
            qList.add(new QFilter("costcenter", "=", costCenter.getPkValue()));
            // Besides matching org and cost center, only cost objects with billstatus C and
            // bizstatus A are offered.
            qList.add(new QFilter("billstatus", "=", "C"));
            qList.add(new QFilter("bizstatus", "=", "A"));
        });
        BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("accountorg");
            // Production orgs need an accounting org. The offered ids come from the same helper
            // call that the import check uses, so the picker and the import accept the same set of
            // orgs.
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                        "PlannedOutputBillEditPlugin_1", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(), getView().getFormShowParameter().getAppId());
            filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        });
    }

    /**
     * Entity name of the bound model, passed as the bill key when asking which production orgs the
     * user may use.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Save, submit and submit-and-new run the duplicate bill number check first, and it may
        // cancel the click; every other item, bar_new included, passes through.
        switch (itemKey){
            case "bar_save":
            case "bar_submit":
            case "bar_submitandnew":
                checkBillNo(evt);
                break;
            case "bar_new":
            default:
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        // Only the search-up item is handled; it opens the bill this one was brought in from.
        switch (evt.getItemKey()){
            case "searchup":
                showManuBill();
                break;
            default:
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // App number and source "1" are written into every imported row before any check, so they
        // are present even on rows that are cancelled later.
        sourceData.put("appnum", AppIdHelper.getCurAppNum(getView()));
        sourceData.put("source", "1");
        // A row without accountorg leaves orgNumber null and goes on to the org lookup by number.
        String orgNumber = sourceData.get("accountorg") == null ? null : ((JSONObject) sourceData.get("accountorg")).getString("number");
        String manuOrgNumber = "";
        JSONObject manuorg = (JSONObject) sourceData.get("manuorg");
        if (manuorg != null){
            manuOrgNumber = manuorg.getString("number");
        }
        Object bizdate = sourceData.get("bizdate");
        Object srcTransmitTime = sourceData.get("srctransmittime");
        // The transmit time defaults to bizdate only when the row leaves it empty; a supplied
        // transmit time is kept.
        if (bizdate != null && srcTransmitTime == null) {
            sourceData.put("srctransmittime", bizdate);
        }
        // 判断导入核算组织是否存在
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{
                new QFilter("number", "=", orgNumber)});
        // The checks run in this order: accounting org, production org (multi-factory orgs only),
        // material filled in, material exists. The first failure cancels the row with its own
        // message and stops.
        String msg = null;
        if (org == null) {
            msg = ResManager.loadKDString("导入失败：核算组织未填写，不能导入。",
                    "PlannedOutputBillEditPlugin_6", "macc-cad-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }
        // This branch sets a cancel message and returns, so the material checks below do not
        // replace the message.
        if(OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))){
            // Under multi-factory, a blank production org number fails. Otherwise the org is
            // loaded by number and must be among the permitted production orgs; a null list, an
            // unknown number and an org outside the list all fail with the same message.
            if (CadEmptyUtils.isEmpty(manuOrgNumber)){
                msg = ResManager.loadKDString("导入失败，当前核算组织已启用多工厂，请填写生产组织。",
                        "PlannedOutputBillEditPlugin_7", "macc-cad-formplugin");
                e.setCancel(true);
                e.setCancelMessage(msg);
                return;
            }else {
                DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{
                        new QFilter("number", "=", manuOrgNumber)});
                Long orgId = org == null ? 0L : org.getLong("id");
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, getBillEntityId(), getView().getFormShowParameter().getAppId());
                if (manuorgList == null || manuOrg == null || !manuorgList.contains(manuOrg.getLong("id"))){
                    msg = ResManager.loadKDString("导入失败：生产组织与核算组织没有委托关系，不能导入。",
                            "PlannedOutputBillEditPlugin_8", "macc-cad-formplugin");
                    e.setCancel(true);
                    e.setCancelMessage(msg);
                    return;
                }
            }
        }

        // 判断产品编码是否填写
        if (sourceData.get("material") == null) {
            msg = ResManager.loadKDString("导入失败：产品编码未填写，不能导入。",
                    "PlannedOutputBillEditPlugin_9", "macc-cad-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }
        // The material arrives as a JSON object holding its number; only its baseunit is loaded.
        String matNumber = ((JSONObject) sourceData.get("material")).getString("number");
        DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "baseunit", new QFilter[]{
                new QFilter("number", "=", matNumber)});
        if (mat == null) {
            msg = ResManager.loadKDString("导入失败，产品编码不存在，不能导入。",
                    "PlannedOutputBillEditPlugin_12", "macc-cad-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }
        // The imported row takes its base unit from the material master, as updateBaseUnitQty does
        // for interactive material changes.
        sourceData.put("baseunit", mat.get("baseunit"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When the current app number is "sca", the New button is hidden.
        if ("sca".equals(AppIdHelper.getCurAppNum(getView()))) {
            this.getView().setVisible(Boolean.FALSE, "bar_new");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Values are filled here; afterBindData later sets enablement from the same custom
        // parameters.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        initOrgAndCostCenterValue(os);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        AppIdHelper.setAppIdWhenAddNew(getView(), getModel());
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        // initEnable runs first and enables or locks the main fields. For new bills,
        // initOrgAndCostCenterStatus then disables any org or cost center that arrived as a custom
        // parameter.
        initEnable();
        initOrgAndCostCenterStatus(os);
        Object org = getModel().getDataEntity().getLong("accountorg.id");
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("manuorg");
        // A multi-factory accounting org makes manuorg mandatory; otherwise it is optional and
        // hidden. changManuorgStatus then sets visibility again from the accountorg value in the
        // model.
        if(org != null && OrgHelper.isOrgEnableMultiFactory(Long.parseLong(String.valueOf(org)))){
            basedataEdit.setMustInput(true);
        }else {
            basedataEdit.setMustInput(false);
            getView().setVisible(false,"manuorg");
        }
        // Values written while the form is set up are not flagged as user changes to the bill.
        this.getModel().setDataChanged(Boolean.FALSE);
        changManuorgStatus();
    }
    /**
     * Called after binding and on every accountorg change. It shows manuorg only for a
     * multi-factory accounting org and does not touch the mandatory flag.
     */
    private void changManuorgStatus(){
        DynamicObject accountorg = (DynamicObject) getModel().getValue("accountorg");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            getView().setVisible(true,"manuorg");
        }else {
            getView().setVisible(false,"manuorg");
        }
    }
    /**
     * Only for new bills: fields supplied through custom parameters are locked. accountorg is
     * explicitly re-enabled when no parameter came; costcenter and manuorg keep the state
     * initEnable gave them. auxpty is always disabled here.
     */
    private void initOrgAndCostCenterStatus(OperationStatus os){
        if(OperationStatus.ADDNEW.equals(os)){
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("accountorg");
            if(accountorg != null && !"".equals(accountorg.toString())){
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"accountorg"});
            }else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"accountorg"});
            }
            Object costcenter = fsp.getCustomParam("costcenter");
            if(costcenter != null && !"".equals(costcenter.toString())){
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"costcenter"});
            }
            Object manuorg = fsp.getCustomParam("manuorg");
            if(manuorg != null && !"".equals(manuorg.toString())){
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"manuorg"});
            }
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"auxpty"});
        }
    }

    /**
     * For new bills, accountorg is cleared when no parameter is supplied, so it never keeps a
     * prior value. Cost center and production org are written only when a non-empty parameter is
     * present.
     */
    private void initOrgAndCostCenterValue(OperationStatus os){
        if(OperationStatus.ADDNEW.equals(os)){
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("accountorg");
            if(accountorg != null && !"".equals(accountorg.toString())){
                this.getModel().setValue("accountorg", accountorg);
            }else {
                this.getModel().setValue("accountorg", null);
            }
            Object costcenter = fsp.getCustomParam("costcenter");
            if(costcenter != null && !"".equals(costcenter.toString())){
                this.getModel().setValue("costcenter", costcenter);
            }
            Object manuorg = fsp.getCustomParam("manuorg");
            if(manuorg != null && !"".equals(manuorg.toString())){
                this.getModel().setValue("manuorg", manuorg);
            }
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"auxpty"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // costcenter fills accountorg, costobject fills material and auxpty, material resets unit
        // and quantity and sets visibility, accountorg sets manuorg visibility, bizdate may set
        // transmit time.
        String name = e.getProperty().getName();
        switch (name) {
            case "costcenter":
                updateAccountOrg();
                break;
            case "costobject":
                updateMaterial();
                break;
            case "material":
                updateBaseUnitQty();
                setMatVisible();
                break;
            case "accountorg":
                changManuorgStatus();
                break;
            case "bizdate":
                setSrcTransmitTime();
                break;
            default:
                break;
        }
    }

    private void setSrcTransmitTime() {
        String source = (String) getModel().getValue("source");
        // For example, source "3" keeps its own transmit time, while source "1", which the import
        // writes, copies bizdate on every bizdate change.
        if (!Arrays.asList(BILL_SOURCES).contains(source)) {
            this.getView().getModel().setValue("srctransmittime", getModel().getValue("bizdate"));
        }
    }

    private void showManuBill() {
        Object sourceBill = getModel().getValue("sourcebill");
        String source = (String) getModel().getDataEntity().get("srcbilltype.id");
        // A null or zero sourcebill means there is no internal source, so search-up stops with a
        // tip.
        if (sourceBill == null || ((Long) sourceBill).longValue() == 0) {
            getView().showTipNotification(ResManager.loadKDString("该单据不是来源内部系统引入，不能上查。",
                    "PlannedOutputBillEditPlugin_10", "macc-cad-formplugin"));
            return;
        }
        List<Object> proBillEntryIds = new ArrayList<>();
        proBillEntryIds.add((Long)sourceBill);
        Long fromlogid = (Long) getModel().getValue("fromlogid");
        // The four log-type sources open a list filtered by fromlogid, with a use-org filter
        // holding a single empty string; nothing opens when fromlogid is empty. Every other source
        // opens the source bill by the sourcebill id.
        switch (source) {
            case "pom_xmftorderlog":
            case "om_xmftorderlog":
            case "om_mftorder_splitlog":
            case "pom_mftorder_splitlog":
                if (!CadEmptyUtils.isEmpty(fromlogid)) {
                    ArrayList<Object> orgIds = new ArrayList<>();
                    orgIds.add("");
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("useorgIdFilter", orgIds);
                    SrcBillShowerUtils.showSearchUpBillList(getView(), source, Collections.singletonList(fromlogid), map);
                }
                break;
            default:
                SrcBillShowerUtils.showSearchUpBill(this.getView(), source, proBillEntryIds);
                break;
        }
    }

    private void updateAccountOrg() {
        DynamicObject costCenter = (DynamicObject) getModel().getValue("costcenter");
        // A cost center copies its accounting org id into the bill; clearing the cost center
        // clears the accounting org too.
        getView().getModel().setValue("accountorg", costCenter == null ? null : costCenter.getLong("accountorg.id"));
    }

    private void updateMaterial() {
        DynamicObject costObject = (DynamicObject) getModel().getValue("costobject");
        // The material comes from the cost object, and auxpty takes the id of the cost object's
        // auxiliary property; either becomes null when the cost object or its property is missing.
        getModel().setValue("material", costObject == null ? null : costObject.getLong("material.id"));
        getModel().setValue("auxpty", costObject != null && costObject.getDynamicObject("auxpty") != null ? costObject.getDynamicObject("auxpty").get("id") : null);
    }

    private void updateBaseUnitQty() {
        // Unit and quantity are reset first, so a cleared material, or one without a base unit,
        // leaves baseunit empty and qty at 0.
        getModel().setValue("baseunit", null);
        getModel().setValue("qty", 0);
        DynamicObject mat = (DynamicObject) this.getModel().getValue("material");
        if (mat != null) {
            DynamicObject baseUnit = mat.getDynamicObject("baseunit");
            if (baseUnit != null) {
                this.getModel().setValue("baseunit", baseUnit.getPkValue());
            }
        }
    }

    private void setMatVisible() {
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        // A cleared material leaves the current visibility of bomversion and auxpty unchanged.
        if (material == null) {
            return;
        }
        // bomversion is shown only for materials with versions enabled, and auxpty only for
        // materials that use auxiliary properties.
        Boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
        this.getView().setVisible(isenablematerialversion, new String[]{"bomversion"});
        Boolean isuseauxpty = material.getBoolean("isuseauxpty");
        this.getView().setVisible(isuseauxpty, new String[]{"auxpty"});
    }

    private void checkBillNo(BeforeItemClickEvent evt) {
        Long id = Long.valueOf(getModel().getDataEntity().getPkValue().toString());
        String billNo = (String) getModel().getValue("billno");
        // A blank bill number skips the check, leaving numbering to the save itself.
        if (CadEmptyUtils.isEmpty(billNo)) {
            return;
        }
        // The bill's own id is excluded, so re-saving it is allowed. For example, if bill 100 is
        // saved with number X while bill 200 already holds X, the click is cancelled with an error
        // naming X.
        QFilter qfId = new QFilter("id", "!=", id);
        QFilter qfBillNo = new QFilter("billno", "=", billNo);
        if (QueryServiceHelper.exists("cad_plannedoutputbill", new QFilter[]{qfId, qfBillNo})) {
            evt.setCancel(true);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败，单据“%s”已存在，请修改。",
                    "PlannedOutputBillEditPlugin_11", "macc-cad-formplugin"), billNo));
        }
    }

    private void initEnable() {
        // The source test runs against the stored record for this id, so a bill not yet saved
        // matches nothing and its fields stay enabled.
        Long id = Long.valueOf(getModel().getDataEntity().getPkValue().toString());
        QFilter qFilter = new QFilter("id", "=", id);
        qFilter.and(new QFilter("source", "in", new String[]{"3", "4", "5"}));
        Boolean isPlanned = QueryServiceHelper.exists("cad_plannedoutputbill", new QFilter[]{qFilter});
        if (isPlanned) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{
                    "billno",
                    "bizdate",
                    "planneddate",
                    "costcenter",
                    "costobject",
                    "manuorg",
                    "qty",
            });
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{
                    "billno",
                    "bizdate",
                    "planneddate",
                    "costcenter",
                    "costobject",
                    "manuorg",
                    "qty",
            });
        }
    }

    /**
     * Adds to qList a filter that keeps cost centers whose effective newType setting in
     * cad_sysparam is blank or MANUAL. Cost-center rows override the org-level row, which is the
     * one with costcenter 0. The later queries reuse the accountorg filter, which is already in
     * filters.
     */
    private void setCostcenterByCostdriver(List<QFilter> qList, DynamicObject accountorg,String newType) {
        List<QFilter> filters = new ArrayList<>();
        Set<Long> costcentIds = new HashSet<>();

        if (accountorg != null) {
            filters.add(new QFilter("accountorg", "=", accountorg.getLong("id")));

        }
        List<DynamicObject> costquery = QueryServiceHelper.query("cad_sysparam",
                "accountorg,costcenter,"+newType,
                filters.toArray(new QFilter[0]));

        if (CadEmptyUtils.isEmpty(costquery)){return;}
            Boolean hasNullCostcenter = Boolean.FALSE;
            int isManual=0; // 0 无组织级参数，1 组织级参数为手工，2 组织级参数为其他
        long sysOrgId =0L;
        List<String> manualList = new ArrayList<>();
        manualList.add("");
        manualList.add("MANUAL");
            // Among org-level rows (costcenter 0), the last one read decides isManual: blank or
            // MANUAL gives 1, anything else gives 2.
            for (DynamicObject dynamicObject : costquery) {
                long costCenterId = dynamicObject.getLong("costcenter");

                if (costCenterId==0L){
                    sysOrgId = dynamicObject.getLong("accountorg");
                    hasNullCostcenter = Boolean.TRUE;
                    String stNewType = dynamicObject.getString(newType);
                    if (manualList.contains(stNewType)){
                        isManual = 1;
                    }
                    else {
                        isManual = 2;
                    }
                }
            }
        // If the org level is not manual, the manual cost centers are removed from the org's cost
        // center list, and whatever remains is excluded. For example, org cost centers {1,2,3}
        // with cost center 2 manual gives "not in {1,3}". With no manual rows, every cost center
        // of the org is excluded.
        if (hasNullCostcenter && isManual == 2){
            filters.add(new QFilter("costcenter", "!=", 0L));
            filters.add(new QFilter(newType, "in", manualList));
            costquery = QueryServiceHelper.query("cad_sysparam",
                    "costcenter",
                    filters.toArray(new QFilter[0]));
            costcentIds.clear();
            List<Long> costCenterByOrg = getCostCenterByOrg(sysOrgId);

            if (!CadEmptyUtils.isEmpty(costquery)){
                for (DynamicObject dynamicObject : costquery) {
                    long costcenterId = dynamicObject.getLong("costcenter");
                    if (costCenterByOrg != null){costCenterByOrg.remove(costcenterId);}

                }
                QFilter costcenterIdFilter = new QFilter("id", "not in", costCenterByOrg);
                qList.add(costcenterIdFilter);
            }
            else {
                List<Long> costCenterIdsByOrg = getCostCenterByOrg(sysOrgId);
                QFilter costcenterIdFilter = new QFilter("id", "not in", costCenterIdsByOrg);
                qList.add(costcenterIdFilter);
            }
        }else if (Boolean.FALSE.equals(hasNullCostcenter) || ((hasNullCostcenter && isManual == 1))){
            filters.add(new QFilter("costcenter", "!=", 0L));
            filters.add(new QFilter(newType, "not in", manualList));
            costquery = QueryServiceHelper.query("cad_sysparam",
                    "costcenter",
                    filters.toArray(new QFilter[0]));
            costcentIds.clear();
            if (CadEmptyUtils.isEmpty(costquery)) {return;}
            for (DynamicObject dynamicObject : costquery) {
                long costcenterId = dynamicObject.getLong("costcenter");
                costcentIds.add(costcenterId);
            }
            QFilter costcenterIdFilter = new QFilter("id", "not in", costcentIds);
            qList.add(costcenterIdFilter);

        }

    }

    /**
     * Loads the cost centers of one accounting org and returns their ids without duplicates, in
     * load order, or null when there are none.
     */
    private List<Long> getCostCenterByOrg(long org){
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountorg","=",org));

        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name",
                filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costCenter)) {
            return null;
        }
        List<Long> centerIds = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            Long id = center.getLong("id");
            if (!centerIds.contains(id)) {
                centerIds.add(id);
            }
        }
       return centerIds;
    }
    /**
     * Takes the accounting orgs from Util.getAccountOrg and returns the ids of enabled cost
     * centers with status C in those orgs. An empty org list adds no org filter, so all such cost
     * centers are returned; null is returned when none match.
     */
    private List<Long> getCostCenterByUser(){
        List<ComboItem> accountOrgs = Util.getAccountOrg();
        List<Long> ids = new ArrayList<>(10);
        for (ComboItem comboItem : accountOrgs) {
            ids.add(Long.valueOf(comboItem.getValue()));
        }
        List<QFilter> filters = new ArrayList<>();
        if (!accountOrgs.isEmpty()) {
            filters.add(new QFilter("accountorg", "in", ids));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));

        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name",
                filters.toArray(new QFilter[0]));

        if (CadEmptyUtils.isEmpty(costCenter)) {
            return null;
        }
        List<Long> centerIds = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            Long id = center.getLong("id");
            if (!centerIds.contains(id)) {
                centerIds.add(id);
            }
        }

        return centerIds;
    }
    /**
     * Looks up the newTypeKey setting in cad_sysparam and returns "" when nothing matches. The app
     * filter is added only when the form has an app id.
     */
    private String getInnerType(String accountOrg,String costCenter,String newTypeKey,String appNum){
        String result="";
        List<QFilter> filters = new ArrayList<>();
        if(!CadEmptyUtils.isEmpty(accountOrg)){
            filters.add(new QFilter("accountorg", "=", Long.valueOf(accountOrg)));
        }
        if(!CadEmptyUtils.isEmpty(costCenter)){
            filters.add(new QFilter("costcenter", "=", Long.valueOf(costCenter)));
        }
        QFilter appnumFilter=null;
        if(this.getView().getFormShowParameter().getAppId() != null){
            appnumFilter = new QFilter("appnum", "=", appNum);
        }
        DynamicObject queryOne = null;

        // With both org and cost center given, the exact row is read first, then the org-level row
        // (costcenter 0). For example, org 10 and cost center 20 with no row for 20 reads org 10's
        // row. Adding the app filter brings filters to three, so the single-filter branch below is
        // skipped.
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 2) {
          if(appnumFilter != null)  filters.add(appnumFilter);
           queryOne = QueryServiceHelper.queryOne("cad_sysparam",
                    newTypeKey,
                    filters.toArray(new QFilter[0]));
            if (queryOne==null){
                List<QFilter> filters2 = new ArrayList<>();
                filters2.add(new QFilter("accountorg", "=", Long.valueOf(accountOrg)));
                filters2.add(new QFilter("costcenter", "=", 0L));
                if(appnumFilter != null)  filters2.add(appnumFilter);
            queryOne = QueryServiceHelper.queryOne("cad_sysparam",
                    newTypeKey,
                    filters2.toArray(new QFilter[0]));
            }

        }
        // With only one of org or cost center given, any matching row set to MANUAL wins;
        // otherwise the first row returned decides.
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 1) {
            if(appnumFilter != null)   filters.add(appnumFilter);
            DynamicObjectCollection query = QueryServiceHelper.query("cad_sysparam",
                    newTypeKey,
                    filters.toArray(new QFilter[0]));
            if (!CadEmptyUtils.isEmpty(query)) {
                for (DynamicObject dynamicObject : query) {
                    if ("MANUAL".equals(dynamicObject.getString(newTypeKey))) return "MANUAL";
                }
                queryOne = query.get(0);
            }
        }

        if (queryOne!=null) result = queryOne.getString(newTypeKey);
        return result;
    }
}
