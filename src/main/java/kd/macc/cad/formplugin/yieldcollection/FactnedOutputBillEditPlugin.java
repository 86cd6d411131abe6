/*
 * Drives the edit form of a completed-output bill. It narrows each basedata picker from values
 * already on the header, keeps dependent fields (accounting org, receiving org, unit, version,
 * auxiliary property, batch, location) in step as the cost center, material or warehouse changes,
 * and builds a cost-detail grid from effective standard-cost results. Control arrives through
 * framework callbacks: registerListener installs the picker filters, afterCreateNewData and
 * afterBindData seed and lock fields, propertyChanged sends edits to the update helpers, and the
 * import hooks validate and complete rows. All shared state lives in the form model and view; the
 * plugin itself holds only string constants.
 */
package kd.macc.cad.formplugin.yieldcollection;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.formplugin.common.Util;

public class FactnedOutputBillEditPlugin extends AbstractBillPlugIn {
    /**
     * Key of the allocation grid, whose rows carry a planned-output link, quantity and cost
     * object; the same name is also read as the entry collection on start-standard-cost and
     * effective-result records.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Key of the cost-detail grid; initEntryCost rebuilds it from scratch and updateEntryCost only
     * reprices its existing rows.
     */
    private static final String ENTITY_COST = "entrycost";
    private static final String STD_PRICE = "stdprice";
    private static final String AMOUNT = "amount";
    private static final String COMPLETE_QTY = "completeqty";
    private static final String BIZ_DATE = "bizdate";
    /**
     * Entity that lists, per accounting org, the cost accounts whose enabled flag decides which
     * accounts produce cost-detail rows.
     */
    private static final String SCA_START_STD_COST = "sca_startstdcost";
    private static final String BOOK_DATE = "bookdate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Location picker: it needs a warehouse and offers only the locations listed on that
        // warehouse's entry rows.
        BasedataEdit location = this.getControl("location");
        location.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject warehouse = (DynamicObject) getModel().getValue("warehouse");

            if (warehouse == null) {
                getView().showTipNotification(ResManager.loadKDString("先确认仓库后再选择仓位。", "FactnedOutputBillEditPlugin_0", "macc-cad-formplugin"));
                // Cancelling keeps the list from opening, so the user has to choose the warehouse
                // before a location.
                beforeF7SelectEvent.setCancel(true);
            } else {
                long warehouseid = warehouse.getLong("id");

                QFilter costcenterFilter = new QFilter("id", "=", warehouseid);
                // Each result row is one location entry of the warehouse, and column 0 holds the
                // location id; for entries with locations 11 and 12 the list becomes [11, 12].
                List<DynamicObject> isopenloca = QueryServiceHelper.query("bd_warehouse", "entryentity.location.id", new QFilter[]{costcenterFilter});
                List<Long> locaids = new ArrayList<Long>(16);
                for (DynamicObject warehouseRow : isopenloca) {
                    locaids.add(warehouseRow.getLong(0));
                }
                // When the warehouse lists no locations, no id filter is added, so the picker
                // shows whatever its other filters allow.
                if (!CadEmptyUtils.isEmpty(locaids)) {
                    qList.add(new QFilter("id", "in", locaids));
                }
            }
        });

        BasedataEdit version = this.getControl("version");
        // Version picker: only versions in status "C" are offered, and once a material is chosen
        // only that material's versions; with no material the material filter is left off.
        version.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("status", "=", "C"));
            DynamicObject materialver = (DynamicObject) getModel().getValue("material");
            if (!CadEmptyUtils.isEmpty(materialver)) {
                qList.add(new QFilter("material", "=", materialver.getLong("id")));
            }
        });

        BasedataEdit costcent = this.getControl("costcenter");
        // Cost-center picker. The orgduty filter is added on every open; the rest depends on
        // whether an accounting org is on the header.
        costcent.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
            List<Long> ids = new ArrayList<>();
            String newType = "completetype";
            qList.add(new QFilter("orgduty", "=", 4));
            if (accountorg == null) {
                // With no accounting org, candidates are limited to the enabled cost centers of
                // the account orgs that getCostCenterByUser collects.
                ids = getCostCenterByUser();
                QFilter costcenterFilter = new QFilter("id", "in", ids);
                qList.add(costcenterFilter);
            } else {
                // With an accounting org, CostCenterHelper builds the filter from the org, the
                // single production org on the header and the current app id.
                Long manuorgId = getModel().getDataEntity().getLong("manuorg.id");
                List<Long> manuOrgList = new ArrayList<>();
                manuOrgList.add(manuorgId);
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(accountorg.getLong("id"),
                        manuOrgList, this.getView().getFormShowParameter().getAppId());
                qList.add(costCenterIdFilter);
            }
        });
        BasedataEdit material = this.getControl("material");
        // Material picker: the isShowAllNoOrg custom parameter goes to the list form, and a cost
        // center must be chosen first.
        material.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("isShowAllNoOrg", "true");
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();

            DynamicObject costcenter = (DynamicObject) getModel().getValue("costcenter");

            if (costcenter == null) {
                getView().showTipNotification(ResManager.loadKDString("先确认成本中心后再选择产品。", "FactnedOutputBillEditPlugin_1", "macc-cad-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                long costcenterid = costcenter.getLong("id");

                QFilter costcenterFilter = new QFilter("costcenter.id", "=", costcenterid);
                // Materials of the cost objects under the chosen cost center form the allowed id
                // set; for example, cost objects for materials 3 and 9 give [3, 9].
                List<DynamicObject> materialIds = QueryServiceHelper.query("cad_costobject", "material.id", new QFilter[]{costcenterFilter});
                List<Long> locaids = new ArrayList<>(16);
                for (DynamicObject materialId : materialIds) {
                    locaids.add(materialId.getLong(0));
                }
                if (!CadEmptyUtils.isEmpty(locaids)) {
                    qList.add(new QFilter("id", "in", locaids));
                }
                // These three filters are added even when the id set is empty, so the list is
                // still limited to enabled materials in status "C".
                qList.add(new QFilter("enable", "=", true));
                qList.add(new QFilter("status", "=", "C"));
                // A material passes when either the production flag or the outsourcing flag is
                // true.
                qList.add(QFilter.of("enableproduct =? or enableoutsource =?", new Object[]{true, true}));
            }
        });
        BasedataEdit plannedoutput = this.getControl("plannedoutput");
        // Planned-output picker: it needs both a cost center and a material, then limits
        // candidates to records matching the header and the allocation grid.
        plannedoutput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();

            DynamicObject costcenter = (DynamicObject) getModel().getValue("costcenter");
            DynamicObject material1 = (DynamicObject) getModel().getValue("material");
            DynamicObject auxpty = (DynamicObject) getModel().getValue("auxpty");
            DynamicObject matversion = (DynamicObject) getModel().getValue("version");
            if (CadEmptyUtils.isEmpty(costcenter)) {
                getView().showTipNotification(ResManager.loadKDString("先确认成本中心后再选择计划生产数量归集。", "FactnedOutputBillEditPlugin_2", "macc-cad-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (CadEmptyUtils.isEmpty(material1)) {
                getView().showTipNotification(ResManager.loadKDString("先确认产品后再选择计划生产数量归集。", "FactnedOutputBillEditPlugin_3", "macc-cad-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                // Collects the planned outputs already linked on grid rows so that the same one
                // cannot be picked for a second row.
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
                Set<Long> plannedId = new HashSet<>();
                if (!CadEmptyUtils.isEmpty(entryEntity)) {
                    for (DynamicObject dynamicObject : entryEntity) {
                        DynamicObject costObject = dynamicObject.getDynamicObject("plannedoutput");
                        if (!CadEmptyUtils.isEmpty(costObject)) {
                            plannedId.add(costObject.getLong("id"));
                        }
                    }
                }
                qList.add(new QFilter("id", "not in", plannedId));
                qList.add(new QFilter("costcenter.id", "=", costcenter.getLong("id")));
                qList.add(new QFilter("billstatus", "=", "C"));
                qList.add(new QFilter("material.id", "=", material1.getLong("id")));
                // Only planned outputs with remaining work-in-process quantity above zero, status
                // "C" and closestatu "0" qualify.
                qList.add(new QFilter("wipqty", ">", 0));
                qList.add(new QFilter("closestatu", "=", "0"));

                // The auxiliary property must match the header; a blank header compares against id
                // 0, so it only matches records whose property id is 0.
                if (auxpty != null) {
                    qList.add(new QFilter("auxpty", "=", auxpty.getLong("id")));
                } else {
                    qList.add(new QFilter("auxpty", "=", 0L));
                }

                // Finds cost objects with the header's BOM version (id 0 when the header has none)
                // and allows only planned outputs that point at one of them.
                Set<Long> coIds = new HashSet<>(16);
                QFilter qversion = null;
                if (matversion != null) {
                    qversion = new QFilter("bomversion", "=", matversion.getLong("id"));
                } else {
                    qversion = new QFilter("bomversion", "=", 0L);
                }
                List<DynamicObject> querycost = QueryServiceHelper.query("cad_costobject", "id", new QFilter[]{qversion});
                for (DynamicObject co : querycost) {
                    coIds.add(co.getLong("id"));
                }

                qList.add(new QFilter("costobject", "in", coIds));
                // Sorts candidates by planned date ascending, so the oldest planned output appears
                // first.
                filterParameter.setOrderBy("planneddate asc");
            }
        });

        final BasedataEdit manuOrg = this.getControl("manuorg");
        // Production-org picker: it needs an accounting org and offers only production orgs the
        // user may use under that org for this bill entity and the current app.
        manuOrg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(org)) {
                getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FactnedOutputBillEditPlugin_4", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),
                    this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
            filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        });
    }

    /**
     * Returns the name of the model's entity type; the production-org picker and the import check
     * pass it as the bill key for permission lookups, and subclasses may override it.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * Narrows cost-center candidates using cad_sysparam rows, reading the add-mode from the field
     * named by newType. Rows with cost center 0 are org-level settings, and other rows override
     * them for one cost center. Blank and "MANUAL" count as manual modes. Depending on the
     * org-level mode, it appends an id filter to qList; when no sysparam rows are found it adds
     * nothing.
     */
    private void setCostcenterByCostdriver(List<QFilter> qList, DynamicObject accountorg, String newType) {
        List<QFilter> filters = new ArrayList<>();
        Set<Long> costcentIds = new HashSet<>();
        if(accountorg != null){
            filters.add(new QFilter("accountorg", "=", accountorg.getLong("id")));
        }
        // With a null accounting org no org filter is set, so rows of every org are read.
        List<DynamicObject> costquery = QueryServiceHelper.query("cad_sysparam", "accountorg,costcenter," + newType, filters.toArray(new QFilter[0]));
        if(CadEmptyUtils.isEmpty(costquery)){
            return;
        }
        Boolean hasNullCostcenter = Boolean.FALSE;
        // 0.未找到不过滤，1.新增方式全部为手工录入或为空，2.未设置新增方式的成本中心不为手工录入或为空
        int isManual = 0;
        long sysOrgId = 0;
        List<String> manualList = new ArrayList<>();
        manualList.add("");
        manualList.add("MANUAL");
        // Among org-level rows it records the org and sets isManual to 1 for a manual mode or 2
        // otherwise; when several org-level rows exist the last one decides. For rows [org-level
        // "MANUAL", cost center 7 "EXCEL"] the result is hasNullCostcenter true and isManual 1.
        for(DynamicObject dynamicObject : costquery){
            long costcenterValue = dynamicObject.getLong("costcenter");
            if(costcenterValue == 0){
                sysOrgId = dynamicObject.getLong("accountorg");
                hasNullCostcenter = Boolean.TRUE;
                String stNewType = dynamicObject.getString(newType);
                if(manualList.contains(stNewType)){
                    isManual = 1;
                } else {
                    isManual = 2;
                    continue;
                }
            }
        }
        // Org-level mode is not manual: the org's cost centers minus those with their own manual
        // row are excluded. For example, an org with cost centers 1, 2 and 3 where only 2 has a
        // "MANUAL" row gives id not in [1, 3], leaving 2 selectable.
        if(hasNullCostcenter && isManual == 2){ //只过滤出未设置过完工产量新增方式的成本中心
            filters.add(new QFilter("costcenter", "!=", 0L));
            filters.add(new QFilter(newType, "in", manualList));
            costquery = QueryServiceHelper.query("cad_sysparam", "costcenter", filters.toArray(new QFilter[0]));
            costcentIds.clear();
            List<Long> costCenterByOrg = getCostCenterByOrg(sysOrgId);
            if(!CadEmptyUtils.isEmpty(costquery)){
                for(DynamicObject dynamicObject : costquery){
                    long costcenterId = dynamicObject.getLong("costcenter");
                    // Long.valueOf makes remove match by value; remove with a primitive long would
                    // be taken as a list index.
                    if (costCenterByOrg != null)
                        costCenterByOrg.remove(Long.valueOf(costcenterId));
                }
                QFilter costcenterIdFilter = new QFilter("id", "not in", costCenterByOrg);
                qList.add(costcenterIdFilter);
            } else {
                List<Long> costCenterByOrg1 = getCostCenterByOrg(sysOrgId);
                QFilter costcenterIdFilter = new QFilter("id", "not in", costCenterByOrg1);
                qList.add(costcenterIdFilter);
            }
        } else if(Boolean.FALSE.equals(hasNullCostcenter) || Boolean.TRUE.equals(hasNullCostcenter) && isManual == 1){
            filters.add(new QFilter("costcenter", "!=", 0L));
            filters.add(new QFilter(newType, "not in", manualList));
            costquery = QueryServiceHelper.query("cad_sysparam", "costcenter", filters.toArray(new QFilter[0]));
            costcentIds.clear();
            if(CadEmptyUtils.isEmpty(costquery)){
                return;
            }
            for(DynamicObject dynamicObject : costquery) {
                long costcenterId = dynamicObject.getLong("costcenter");
                costcentIds.add(costcenterId);
            }
            QFilter costcenterIdFilter = new QFilter("id", "not in", costcentIds);
            qList.add(costcenterIdFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        initOrgAndCostCenterValue(os);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A bill created from a source bill has its base-info panels locked; a bill entered by
        // hand must have a warehouse instead.
        Long sourceBill = (Long) getModel().getValue("sourcebill");
        if (!CadEmptyUtils.isEmpty(sourceBill)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo", "fieldsetpanelap"});
        } else {
            BasedataEdit wareHouse = this.getControl("warehouse");
            wareHouse.setMustInput(true);
        }
        // Field locks are set before the value-driven helpers run; initdata and initEnable then
        // enable version, auxiliary property, batch and location according to the material and
        // warehouse.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        initOrgAndCostCenterStatus(os);

        updateWareinorg();
        initdata();
        initEnable();

        // Under the "aca" app the advanced panel and source audit date are hidden, and the
        // planned-output header field is hidden in every app.
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = formShowParameter.getAppId();
        if ("aca".equals(appId)) {
            this.getView().setVisible(false, new String[]{"advconap1"});
            this.getView().setVisible(false, new String[]{"srcauditdate"});
        }
        this.getView().setVisible(false, new String[]{"plannedoutput"});
        changManuorgStatus();
        // The setValue calls made during binding would otherwise mark the bill as edited, so the
        // dirty flag is reset after them.
        this.getModel().setDataChanged(false);
    }

    /**
     * Applies only to new bills: a field preset through a custom param is locked so the caller's
     * value stays, and the auxiliary property starts locked until the material allows it.
     */
    private void initOrgAndCostCenterStatus(OperationStatus os) {
        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("org");
            if (accountorg != null && !"".equals(accountorg.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"org"});
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"org"});
            }

            Object costcenter = fsp.getCustomParam("costcenter");
            if (costcenter != null && !"".equals(costcenter.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"costcenter"});
                // A preset cost center also locks the accounting org, unless the org was itself
                // passed in, because the org is then derived from the cost center.
                updateAccountOrgStatus();
            }
            Object manuorg = fsp.getCustomParam("manuorg");
            if (manuorg != null && !"".equals(manuorg.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"manuorg"});
            }
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"auxpty"});
        }
    }

    /**
     * For new bills, writes the custom-param values into the model. The org is set to null when no
     * org param is given, and a preset cost center then fills the org from its own accounting org
     * through updateAccountOrgValue.
     */
    private void initOrgAndCostCenterValue(OperationStatus os) {

        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("org");
            if (accountorg != null && !"".equals(accountorg.toString())) {
                this.getModel().setValue("org", accountorg);
            } else {
                this.getModel().setValue("org", null);
            }

            Object costcenter = fsp.getCustomParam("costcenter");
            if (costcenter != null && !"".equals(costcenter.toString())) {
                this.getModel().setValue("costcenter", costcenter);
                updateAccountOrgValue();
            }
            Object manuorg = fsp.getCustomParam("manuorg");
            if (manuorg != null && !"".equals(manuorg.toString())) {
                this.getModel().setValue("manuorg", manuorg);
            }
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"auxpty"});
        }
    }

    /**
     * Syncs material- and warehouse-dependent fields on bind. With no material it clears version,
     * auxiliary property, batch, base unit and completed quantity and locks the first three. For a
     * new bill with a material it only enables fields according to the material's version,
     * auxiliary-property and lot flags; initEnable runs afterwards and handles the locking.
     */
    private void initdata() {
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        DynamicObject warehouse = (DynamicObject) getModel().getValue("warehouse");
        Boolean enablelot;
        Boolean isenableversion;
        Boolean isuseauxpt;
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if (material == null) {
            this.getModel().setValue("version", null);
            this.getModel().setValue("auxpty", null);
            this.getModel().setValue("batch", null);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"batch"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"auxpty"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"version"});
            this.getModel().setValue("baseunit", null);
            this.getModel().setValue("completeqty", null);
        } else {
            if (OperationStatus.ADDNEW.equals(os)) {
                long materialid = material.getLong("id");
                QFilter costcenterFilter = new QFilter("id", "=", materialid);
                // Each flag is read with its own single-column query on the material record, and
                // get(0) takes that column.
                DynamicObject isenablematerialversion = QueryServiceHelper.queryOne("bd_material", "isenablematerialversion", new QFilter[]{costcenterFilter});
                isenableversion = (Boolean) isenablematerialversion.get(0);
                DynamicObject isuseauxpty = QueryServiceHelper.queryOne("bd_material", "isuseauxpty", new QFilter[]{costcenterFilter});
                isuseauxpt = (Boolean) isuseauxpty.get(0);
                DynamicObject enablelo = QueryServiceHelper.queryOne("bd_material", "enablelot", new QFilter[]{costcenterFilter});
                enablelot = (Boolean) enablelo.get(0);

                if (isenableversion) {
                    this.getView().setEnable(Boolean.valueOf(true), new String[]{"version"});
                }
                if (isuseauxpt) {
                    this.getView().setEnable(Boolean.valueOf(true), new String[]{"auxpty"});
                }
                if (enablelot) {
                    this.getView().setEnable(Boolean.valueOf(true), new String[]{"batch"});
                }
            }
        }
        // Location is unlocked only when the chosen warehouse has locations turned on; with no
        // warehouse it is locked.
        if (warehouse != null) {
            long warehouseid = warehouse.getLong("id");
            QFilter warehouseFilter = new QFilter("id", "=", warehouseid);
            DynamicObject isopenlocationo = QueryServiceHelper.queryOne("bd_warehouse", "isopenlocation", new QFilter[]{warehouseFilter});
            Boolean isopenlocation = (Boolean) isopenlocationo.get(0);
            if (isopenlocation) {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"location"});
            }
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"location"});

        }
        // aca 应用下禁用分录增删按钮
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setEnable(false, new String[]{"addbtn"});
            this.getView().setEnable(false, new String[]{"removebtn"});
        }

    }

    /**
     * Sets the receiving org to the accounting org of the chosen cost center, read from
     * bos_costcenter; with no cost center the field is left unchanged.
     */
    private void updateWareinorg() {
        DynamicObject costcenter = (DynamicObject) getModel().getValue("costcenter");
        if (costcenter != null) {
            long accountorgid = costcenter.getLong("id");
            QFilter costcenterFilter = new QFilter("id", "=", accountorgid);
            DynamicObject query = QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter[]{costcenterFilter});

            this.getModel().setValue("wareinorg", query.get(0));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Sends each field edit to its helper. A new cost center re-derives the org, locks it,
        // sets the receiving org, clears the material and resets the grid to one blank row. A new
        // material resets the unit and completed quantity, rebuilds the cost grid and resets the
        // allocation grid. Because updateBaseunit first sets the completed quantity to 0, the
        // rebuilt rows get zero amounts, for example 0.00 for a price of 1.25.
        String name = e.getProperty().getName();
        switch (name) {
            case "costcenter":
                updateAccountOrgValue();
                updateAccountOrgStatus();
                updateWareinorg();
                getModel().setValue("material", null);
                clearEntity();
                break;
            case "material":
                getModel().getDataEntity(true);
                updateBaseunit();
                initEntryCost();
                clearEntity();
                break;
            case "warehouse":
                changeEnablelocation();
                break;
            // A change to the planned output, version or auxiliary property reruns
            // updateEntryentity, which fills grid quantities and cost objects and copies tracking
            // fields to the header.
            case "plannedoutput":
                updateEntryentity();
                break;
            case "version":
                updateEntryentity();
                break;
            case "auxpty":
                updateEntryentity();
                break;
            // A new completed quantity reprices every existing cost row without rebuilding the
            // grid.
            case "completeqty":
                updateEntryCost();
                break;
            case "org":
                changManuorgStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("completetype", "EXCEL");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));

        // 记账日期缺省取业务日期
        Object bizdate = sourceData.get(BIZ_DATE);
        Object bookdate = sourceData.get(BOOK_DATE);
        if (bizdate != null && bookdate == null) {
            sourceData.put(BOOK_DATE, bizdate);
        }

        String msg = "";
        // 核算组织不为空
        Object orgObj = sourceData.get("org");
        if (orgObj == null) {
            msg = ResManager.loadKDString("导入失败，核算组织不能为空。", "FactnedOutputBillEditPlugin_5", "macc-cad-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }

        // 成本中心不为空
        Object costcenterObj = sourceData.get("costcenter");
        if (costcenterObj == null) {
            msg = ResManager.loadKDString("导入失败，成本中心不能为空。", "FactnedOutputBillEditPlugin_6", "macc-cad-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }

        // The org arrives as a JSON object whose number is looked up in bos_org; an unknown number
        // leaves the accounting org id at 0.
        String acctOrgNumber = ((JSONObject) sourceData.get("org")).getString("number");
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{
                new QFilter("number", "in", new String[]{acctOrgNumber})});
        Long accountorg = org == null ? 0L : org.getLong("id");
        Long manuorg = 0L;
        if (sourceData.get("manuorg") != null) {
            String manuOrgNumber = ((JSONObject) sourceData.get("manuorg")).getString("number");
            DynamicObject manuOrgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{
                    new QFilter("number", "in", new String[]{manuOrgNumber})});
            if (manuOrgObj != null)
                manuorg = manuOrgObj.getLong("id");
        }
        // A production org number that matches nothing stays at 0, which counts as empty here.
        if (OrgHelper.isOrgEnableMultiFactory(accountorg) && CadEmptyUtils.isEmpty(manuorg)) {
            msg = ResManager.loadKDString("导入失败，当前核算组织开启了多工厂，生产组织不能为空。", "FactnedOutputBillEditPlugin_7", "macc-cad-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }
        if (!CadEmptyUtils.isEmpty(manuorg)) {
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg,
                    this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            // A null permission list is treated like a list without the production org, so the
            // import is cancelled.
            if (manuorgList == null || !manuorgList.contains(manuorg)) {
                msg = ResManager.loadKDString("导入失败，生产组织与核算组织没有委托关系，不能导入。", "FactnedOutputBillEditPlugin_8", "macc-cad-formplugin");
                e.setCancel(true);
                e.setCancelMessage(msg);
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        // 填充明细
        initEntryCost();
    }

    /**
     * Rebuilds the cost-detail grid. Every existing row is deleted first, and with no material the
     * grid is left empty. Otherwise each enabled cost account on the org's start-standard-cost
     * records under app "sca" adds its rows. The org must be set whenever the material is, because
     * its key is read here.
     */
    private void initEntryCost() {
        // beginInit keeps the row edits below from firing change events, and the single updateView
        // at the end redraws the grid.
        this.getModel().beginInit();
        int entryRowCount = this.getModel().getEntryRowCount(ENTITY_COST);
        int[] entryRows = new int[entryRowCount];
        for (int i = 0; i < entryRowCount; i++) {
            entryRows[i] = i;
        }
        this.getModel().deleteEntryRows(ENTITY_COST, entryRows);

        Date bookDate = (Date) getModel().getValue(BOOK_DATE);
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        if (material == null) {
            // The early return must still call endInit so the model leaves init mode, and it
            // refreshes the grid so the deleted rows disappear from view.
            this.getModel().endInit();
            this.getView().updateView(ENTITY_COST);
            return;
        }

        // 获取成本账户
        QFilter qFilter = new QFilter("org", "=", org.getPkValue());
        // Start-standard-cost records are read under the app number "sca" regardless of the app
        // this form runs in.
        qFilter.and(new QFilter("appnum", "=", "sca"));
        Map<Object, DynamicObject> startStdCostMap = BusinessDataServiceHelper.loadFromCache(SCA_START_STD_COST, qFilter.toArray());
        Iterator<DynamicObject> startStdCostIterator = startStdCostMap.values().iterator();
        while (startStdCostIterator.hasNext()) {
            DynamicObject startStdCost = startStdCostIterator.next();
            DynamicObjectCollection costAccountEntries = startStdCost.getDynamicObjectCollection("entryentity");
            for (DynamicObject costAccountEntry : costAccountEntries) {
                Boolean isEnabled = costAccountEntry.getBoolean("isenabled");
                if (isEnabled) {
                    Object costAccountId = costAccountEntry.getDynamicObject("costaccount").getPkValue();
                    QFilter costAccountFilter = new QFilter("id", "=", costAccountId);
                    // Each enabled entry holds only a reference, so the full cost account is
                    // loaded by id before rows are built from it.
                    DynamicObject costAccountObject = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount"
                            , costAccountFilter.toArray());
                    initEntryCost(costAccountObject, bookDate, material);
                }
            }
        }

        this.getModel().endInit();
        this.getView().updateView(ENTITY_COST);
    }

    /**
     * Finds the cost type for one cost account from the account, the accounting org and the
     * production org (0 when none), and returns with no rows when there is none. It then loads the
     * main effective result of that cost type and material whose effective and expiry dates
     * include the book date.
     */
    private void initEntryCost(DynamicObject costAccountObject, Date bookDate, DynamicObject material) {
        // 获取精确的生效结果
        DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
        DynamicObject manuorg = (DynamicObject) getModel().getValue("manuorg");
        Long manuorgId = 0L;
        if (manuorg != null) {
            manuorgId = manuorg.getLong("id");
        }
        Long costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountObject.getLong("id"), accountorg.getLong("id"), manuorgId);
        if (costTypeId == null) {
            return;
        }
        QFilter qFilter = new QFilter("costtype", "=", costTypeId);
        qFilter.and(new QFilter("effectdate", "<=", bookDate));
        qFilter.and(new QFilter("expdate", ">=", bookDate));
        qFilter.and(new QFilter("material", "=", material.getPkValue()));
        qFilter.and(new QFilter("ismaindata", "=", 1));
        DynamicObject effectiveResult = BusinessDataServiceHelper.loadSingleFromCache("cad_calceffectiveresult",
                qFilter.toArray());
        if (effectiveResult != null) {
            DynamicObjectCollection dynamicObjectCollection = effectiveResult.getDynamicObjectCollection(ENTRYENTITY);
            // Entries of data type "2" or "3" are grouped by sub-element, and their standard
            // prices are summed. For example, sub-element A with prices 1.20 and 0.30 gives one
            // group priced 1.50. The first entry of a group supplies its element, and the
            // LinkedHashMap keeps groups in first-seen order. Entries without a sub-element are
            // skipped.
            Map<Object, Object[]> entryEntityGroup = new LinkedHashMap<>();
            for (DynamicObject entryEntity : dynamicObjectCollection) {
                String datatype = (String) entryEntity.get("datatype");
                DynamicObject subElement = entryEntity.getDynamicObject("subelement");
                if (!"2".equals(datatype) && !"3".equals(datatype)) {
                    continue;
                }
                BigDecimal stdPrice = entryEntity.getBigDecimal(STD_PRICE);
                if (subElement != null) {
                    Object[] costInfoArray = entryEntityGroup.get(subElement.getPkValue());
                    if (costInfoArray == null) {
                        costInfoArray = new Object[]{entryEntity, stdPrice};
                    } else {
                        stdPrice = stdPrice.add((BigDecimal) costInfoArray[1]);
                        costInfoArray[1] = stdPrice;
                    }
                    entryEntityGroup.put(subElement.getPkValue(), costInfoArray);
                }
            }
            if (entryEntityGroup.size() > 0) {
                initEntryCost(costAccountObject, bookDate, costTypeId, entryEntityGroup);
            }
        }
    }

    /**
     * Adds one cost row per sub-element group, each carrying the cost account, the cost type, the
     * period that contains the book date, the group's element and sub-element, and the summed
     * price. The book date is also written as the row's sync date.
     */
    private void initEntryCost(DynamicObject costAccountObject, Date bookDate, Long costTypeId,
                               Map<Object, Object[]> entryEntityGroup) {
        BigDecimal completeQty = (BigDecimal) getModel().getValue(COMPLETE_QTY);
        DynamicObject calPolicyObject = costAccountObject.getDynamicObject("calpolicy");
        // The account's calculation policy is reloaded by its key to read the period type, which
        // then selects the bd_period whose begin and end dates include the book date.
        calPolicyObject = BusinessDataServiceHelper.loadSingleFromCache(calPolicyObject.getPkValue()
                , "cal_bd_calpolicy");
        DynamicObject costTypeIdObject = BusinessDataServiceHelper.loadSingleFromCache(costTypeId, "cad_costtype");
        DynamicObject periodTypeObject = calPolicyObject.getDynamicObject("periodtype");
        QFilter periodFilter = new QFilter("periodtype", "=", periodTypeObject.getPkValue());
        periodFilter.and(new QFilter("begindate", "<=", bookDate));
        periodFilter.and(new QFilter("enddate", ">=", bookDate));
        periodTypeObject = BusinessDataServiceHelper.loadSingleFromCache(
                "bd_period", periodFilter.toArray());
        Iterator<Object[]> iterator = entryEntityGroup.values().iterator();
        while (iterator.hasNext()) {
            Object[] costInfoArray = iterator.next();
            DynamicObject entryEntity = (DynamicObject) costInfoArray[0];
            BigDecimal stdPrice = (BigDecimal) costInfoArray[1];
            int newEntryRow = this.getModel().createNewEntryRow(ENTITY_COST);
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTITY_COST, newEntryRow);
            entryRowEntity.set("costaccount", costAccountObject);
            entryRowEntity.set("period", periodTypeObject);
            entryRowEntity.set("costtype", costTypeIdObject);
            entryRowEntity.set("element", entryEntity.get("element"));
            entryRowEntity.set("subelement", entryEntity.get("subelement"));
            entryRowEntity.set(STD_PRICE, stdPrice);
            // A row gets an amount only when a completed quantity is set; without one the amount
            // is left as the new row holds it.
            if (completeQty != null) {
                // The amount keeps the price's scale, rounded half up: price 1.55 × quantity 2.5
                // gives 3.88.
                entryRowEntity.set(AMOUNT, stdPrice.multiply(completeQty).setScale(stdPrice.scale(), RoundingMode.HALF_UP));
            }
            entryRowEntity.set("srcsyncdate", bookDate);
        }
    }

    /**
     * Reprices every cost row from its own standard price and the header's completed quantity,
     * with the same rounding as initEntryCost. For example, price 2.345 times quantity 3 gives
     * 7.035 at scale 3, and a quantity of 0 sets each amount to 0 at the price's scale.
     */
    private void updateEntryCost() {
        BigDecimal completeQty = (BigDecimal) getModel().getValue(COMPLETE_QTY);
        int entryRowCount = this.getModel().getEntryRowCount(ENTITY_COST);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTITY_COST, i);
            BigDecimal stdPrice = (BigDecimal) entryRowEntity.get(STD_PRICE);
            BigDecimal amount = stdPrice.multiply(completeQty).setScale(stdPrice.scale(), RoundingMode.HALF_UP);
            entryRowEntity.set(AMOUNT, amount);
        }
        getView().updateView(ENTITY_COST);
    }

    /**
     * Deletes every row of the allocation grid and then adds one blank row, so the grid still
     * offers a row to fill after a reset.
     */
    private void clearEntity() {
        int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY);
        int[] entryRows = new int[entryRowCount];
        for (int i = 0; i < entryRowCount; i++) {
            entryRows[i] = i;
        }
        this.getModel().deleteEntryRows(ENTRYENTITY, entryRows);
        // 创建一条分录记录
        getModel().createNewEntryRow(ENTRYENTITY);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "bar_save":
            case "bar_submit":
                List<DynamicObject> lastQtys = getModel().getEntryEntity(ENTRYENTITY);
                BigDecimal qts = new BigDecimal(0);
                if (lastQtys != null && lastQtys.size() != 0) {
                    for (final DynamicObject dynamicObject : lastQtys) {
                        final BigDecimal qt = dynamicObject.getBigDecimal("qty");
                        qts = qts.add(qt);
                    }
                }
                BigDecimal completeqty = (BigDecimal) getModel().getValue("completeqty");
                // 分录数量合计等于完工数量时回写核算组织
                if (qts.compareTo(completeqty) == 0) {
                    updateAccountOrgValue();
                    updateAccountOrgStatus();
                }
                break;
            // Opens the bill this one was brought in from.
            case "searchup":

                showManuBill();
            default:
                break;
        }
    }

    /**
     * Reads the source bill id and the source bill type id. If either is empty it shows a tip;
     * otherwise it opens the source bill through SrcBillShowerUtils.
     */
    private void showManuBill() {
        Long sourcebill = getModel().getValue("sourcebill") == null ? null : Long.parseLong(String.valueOf(getModel().getValue("sourcebill")));
        String source = getModel().getValue("srcbilltype") == null ? null : ((DynamicObject) getModel().getValue("srcbilltype")).getString("id");

        if (CadEmptyUtils.isEmpty(sourcebill) || CadEmptyUtils.isEmpty(source)) {
            getView().showTipNotification(ResManager.loadKDString("该单据不是来源内部系统引入，不能上查。", "FactnedOutputBillEditPlugin_9", "macc-cad-formplugin"));
            return;
        }
        SrcBillShowerUtils.showSearchUpBill(getView(), source, Collections.singletonList(sourcebill));
    }

    /**
     * Resets the remaining quantity of the current row, then walks every row. A row whose planned
     * output appears in the picker entity gets that planned output's cost object. A row with an
     * empty or non-positive quantity gets a quantity from updateQty. The cost object of the last
     * matched row then fills the header's configuration code, tracking number, project and lot.
     */
    private void updateEntryentity() {
        int max = getModel().getEntryEntity(ENTRYENTITY).size();
        int index = getModel().getEntryCurrentRowIndex(ENTRYENTITY);

        getModel().setValue("lastqty", BigDecimal.ZERO, index);

        Long costObjectId = 0L;
        for (int i = 0; i < max; i++) {
            BigDecimal qtyb = (BigDecimal) getModel().getValue("qty", i);
            DynamicObject plannedoutput = (DynamicObject) getModel().getValue("plannedoutput", i);
            if (plannedoutput != null) {
                long id = plannedoutput.getLong("id");
                QFilter filter = new QFilter("id", "=", id);
                // The planned output must be found in the picker entity before its cost object is
                // read from the planned-output bill itself.
                if (QueryServiceHelper.exists("cad_plannedoutputbillf7", new QFilter[]{filter})) {
                    DynamicObject query = QueryServiceHelper.queryOne("cad_plannedoutputbill",
                            "costobject", new QFilter[]{filter});
                    costObjectId = query.getLong("costobject");
                    getModel().setValue("costobject", query.getLong("costobject"), i);
                }


                // Only rows that still have no positive quantity are filled, so quantities already
                // entered are left as they are.
                if ((qtyb == null || qtyb.compareTo(BigDecimal.ZERO) <= 0)) {
                    if (plannedoutput != null) {

                        // wipqty is the planned output's remaining work-in-process quantity, and
                        // it becomes the row's proposed quantity.
                        DynamicObject costobjectty = QueryServiceHelper.queryOne("cad_plannedoutputbill", "costobject,wipqty", new QFilter[]{filter});
                        getModel().setValue("lastqty", 0, i);
                        BigDecimal completeqty = (BigDecimal) getModel().getValue("completeqty");
                        BigDecimal result = costobjectty.getBigDecimal("wipqty");
                        updateQty(max, i, completeqty, result);
                    }
                }
            }

        }

        // When no row matched, the id stays 0, the cache load returns nothing and the header
        // tracking fields are left unchanged.
        QFilter costObjectFilter = new QFilter("id", "=", costObjectId);
        DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache("cad_costobject", "material,auxpty," +
                "configuredcode,tracknumber,projectnumber,lot", costObjectFilter.toArray());
        if (costObject == null) {
            return;
        }
        getModel().setValue("configuredcode", costObject.getLong("configuredcode.id"));
        getModel().setValue("tracknumber", costObject.getLong("tracknumber.id"));
        getModel().setValue("project", costObject.getLong("projectnumber.id"));
        getModel().setValue("lot", costObject.getString("lot"));
    }


    /**
     * Sets one row's quantity from the planned output's remaining quantity. Only the last row is
     * capped, and only when the completed quantity is non-zero; the cap is the completed quantity
     * minus the sum of all rows' quantities. If nothing is left, it shows a message and deletes
     * the row, adding a blank row back when it was the only one. Otherwise the row gets the
     * smaller value: with completed 100, other rows 70 and remaining 50 it sets 30; with remaining
     * 20 it sets 20.
     */
    private void updateQty(int max, int index, BigDecimal completeqty, BigDecimal result) {
        if (((index + 1) == max) && completeqty.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            BigDecimal sum = new BigDecimal(0);
            for (DynamicObject entry : entryEntity) {
                sum = sum.add(entry.getBigDecimal("qty"));
            }
            // 完工数量减去已分配数量
            sum = completeqty.subtract(sum);
            if ((sum.compareTo(BigDecimal.ZERO) <= 0) && completeqty.compareTo(BigDecimal.ZERO) != 0) {
                getView().showMessage(ResManager.loadKDString("合计已经等于完工数量了。", "FactnedOutputBillEditPlugin_10", "macc-cad-formplugin"));
                getModel().deleteEntryRow(ENTRYENTITY, index);
                if (max == 1) {
                    getModel().createNewEntryRow(ENTRYENTITY);
                }
                return;
            }

            if (sum.compareTo(BigDecimal.ZERO) <= 0) {
                getModel().setValue("qty", result, index);
            } else {
                getModel().setValue("qty", (result.compareTo(sum) == 0 || (result.compareTo(sum) < 0)) ? result : sum, index);
            }
        } else {
            // Rows other than the last, and any row when the completed quantity is zero, take the
            // full remaining quantity without a cap.
            getModel().setValue("qty", result, index);
        }
    }

    /**
     * On a warehouse change, a warehouse without locations clears the location and locks it, while
     * one with locations unlocks it. Clearing the warehouse leaves the location field as it is.
     */
    private void changeEnablelocation() {
        DynamicObject warehouse = (DynamicObject) getModel().getValue("warehouse");
        if (warehouse != null) {
            long warehouseid = warehouse.getLong("id");
            QFilter costcenterFilter = new QFilter("id", "=", warehouseid);
            DynamicObject isopenloca = QueryServiceHelper.queryOne("bd_warehouse", "isopenlocation", new QFilter[]{costcenterFilter});
            boolean isopenlocation = isopenloca.getBoolean(0);
            if (!isopenlocation) {
                getModel().setValue("location", null);
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"location"});
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"location"});
            }
        }
    }

    /**
     * Runs when the material changes. It first clears the base unit and sets the completed
     * quantity to 0. For a chosen material it then reads the base unit and the version,
     * auxiliary-property and lot flags, clears version, auxiliary property and batch, locks all
     * three and unlocks each one its flag allows. The base unit is written last.
     */
    private void updateBaseunit() {
        getModel().setValue("baseunit", null);
        getModel().setValue(COMPLETE_QTY, Integer.valueOf(0));
        DynamicObject mat = (DynamicObject) getModel().getValue("material");
        if (mat != null) {
            long accountorgid = mat.getLong("id");
            QFilter costcenterFilter = new QFilter("id", "=", accountorgid);
            DynamicObject query = QueryServiceHelper.queryOne("bd_material", "baseunit", new QFilter[]{costcenterFilter});
            DynamicObject isenablematerialversion = QueryServiceHelper.queryOne("bd_material", "isenablematerialversion", new QFilter[]{costcenterFilter});
            Boolean isenableversion = (Boolean) isenablematerialversion.get(0);
            DynamicObject isuseauxpty = QueryServiceHelper.queryOne("bd_material", "isuseauxpty", new QFilter[]{costcenterFilter});
            Boolean isuseauxpt = (Boolean) isuseauxpty.get(0);
            DynamicObject enablelo = QueryServiceHelper.queryOne("bd_material", "enablelot", new QFilter[]{costcenterFilter});
            Boolean enablelot = (Boolean) enablelo.get(0);

            this.getModel().setValue("version", null);
            this.getModel().setValue("auxpty", null);
            this.getModel().setValue("batch", null);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"batch"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"auxpty"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"version"});
            if (isenableversion) {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"version"});
            }
            if (isuseauxpt) {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"auxpty"});
            }
            if (enablelot) {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"batch"});
            }
            this.getModel().setValue("baseunit", query.get(0));
        }
    }

    /**
     * Applies the same material and warehouse locking as on a material or warehouse change,
     * without clearing any values, so a bill opened in any status shows locks that match its saved
     * data.
     */
    private void initEnable() {
        DynamicObject mat = (DynamicObject) getModel().getValue("material");

        if (mat != null) {
            long accountorgid = mat.getLong("id");
            QFilter costcenterFilter = new QFilter("id", "=", accountorgid);
            DynamicObject isenablematerialversion = QueryServiceHelper.queryOne("bd_material", "isenablematerialversion", new QFilter[]{costcenterFilter});
            Boolean isenableversion = (Boolean) isenablematerialversion.get(0);
            DynamicObject isuseauxpty = QueryServiceHelper.queryOne("bd_material", "isuseauxpty", new QFilter[]{costcenterFilter});
            Boolean isuseauxpt = (Boolean) isuseauxpty.get(0);
            DynamicObject enablelo = QueryServiceHelper.queryOne("bd_material", "enablelot", new QFilter[]{costcenterFilter});
            Boolean enablelot = (Boolean) enablelo.get(0);

            this.getView().setEnable(Boolean.valueOf(false), new String[]{"batch"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"auxpty"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"version"});
            if (isenableversion) {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"version"});
            }
            if (isuseauxpt) {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"auxpty"});
            }
            if (enablelot) {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"batch"});
            }

        }

        DynamicObject warehouse = (DynamicObject) getModel().getValue("warehouse");
        if (warehouse != null) {
            long warehouseid = warehouse.getLong("id");
            QFilter costcenterFilter = new QFilter("id", "=", warehouseid);
            DynamicObject isopenloca = QueryServiceHelper.queryOne("bd_warehouse", "isopenlocation", new QFilter[]{costcenterFilter});
            boolean isopenlocation = isopenloca.getBoolean(0);

            if (!isopenlocation) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"location"});
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"location"});
            }

        }
    }


    //更新核算组织的状态
    private void updateAccountOrgStatus() {
        // The org is locked only when it was not passed in as a custom param, because a preset org
        // is already locked by initOrgAndCostCenterStatus.
        DynamicObject costcenter = (DynamicObject) getModel().getValue("costcenter");
        if (costcenter != null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("org");
            if (accountorg == null || "".equals(accountorg.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"org"});
            }
        }
    }

    //更新核算组织的值
    private void updateAccountOrgValue() {
        // Fills the accounting org from the chosen cost center's bos_costcenter record, unless an
        // org was passed in as a custom param, which then takes priority.
        DynamicObject costcenter = (DynamicObject) getModel().getValue("costcenter");
        if (costcenter != null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("org");
            if (accountorg == null || "".equals(accountorg.toString())) {
                long accountorgid = costcenter.getLong("id");
                QFilter costcenterFilter = new QFilter("id", "=", accountorgid);
                DynamicObject query = QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter[]{costcenterFilter});

                this.getModel().setValue("org", query.get(0));
            }
        }
    }

    /**
     * Collects the account orgs offered by Util.getAccountOrg, parsing each combo value as a long,
     * and loads the enabled cost centers in status "C" under them. With no account orgs the org
     * filter is dropped, so every enabled cost center in status "C" qualifies. Returns null when
     * nothing is found; otherwise it returns the ids without duplicates, in load order.
     */
    private List<Long> getCostCenterByUser() {
        List<ComboItem> accountOrgs = Util.getAccountOrg();
        List<Long> ids = new ArrayList<Long>(10);
        for (ComboItem accountOrg : accountOrgs) {
            ids.add(Long.valueOf(accountOrg.getValue()).longValue());
        }

        List<QFilter> filters = new ArrayList<>();
        if (!accountOrgs.isEmpty()) {
            filters.add(new QFilter("accountorg", "in", ids));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", Boolean.valueOf(true)));

        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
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
     * Loads every cost center of one accounting org with no status or enable filter, and returns
     * null when there are none; otherwise it returns the ids without duplicates.
     */
    private List<Long> getCostCenterByOrg(long org) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountorg", "=", org));

        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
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

    /*
     * 功能描述: 校验成本参数中的完工产量导入方式，返回错误信息
     */
    private String checkCostParam(Map<String, Object> data) {
        String msg = null;

        String accountOrgNumber = ((JSONObject) data.get("org")).getString("number");
        String costCenterNumber = ((JSONObject) data.get("costcenter")).getString("number");
        String appNum = (String) data.get("appnum");


        QFilter accountorgQF = new QFilter("accountorg.number", "=", accountOrgNumber);
        QFilter costcenterQF = new QFilter("costcenter.number", "=", costCenterNumber);
        QFilter costcenterQFNull = new QFilter("costcenter", "=", 0L);
        QFilter completetype = new QFilter("completetype", "=", SysParamEnum.COMPTYPE_EXCEL.getValue());
        QFilter appNumQF = new QFilter("appnum", "=", appNum);
        boolean hasAccountAndCost = QueryServiceHelper.exists("cad_sysparam",
                new QFilter[]{accountorgQF, costcenterQF, completetype, appNumQF});
        if (hasAccountAndCost) {
            return msg;
        }
        boolean hasAccount = QueryServiceHelper.exists("cad_sysparam",
                new QFilter[]{accountorgQF, costcenterQFNull, completetype, appNumQF});
        if (hasAccount) {
            return msg;
        }
        if (CadEmptyUtils.isEmpty(costCenterNumber)) {

            DynamicObjectCollection result2 = QueryServiceHelper.query("cad_sysparam",
                    "id, completetype", new QFilter[]{accountorgQF, costcenterQFNull, appNumQF});
            String showCompletetype = showCompletetype(result2);
            if ("".equals(showCompletetype)) {
                msg = String
                        .format(ResManager.loadKDString(
                                "导入失败，Excel数据中的核算组织“%s”在成本参数设置中没有设置导入方式，请在成本参数中修改。",
                                "FactnedOutputBillEditPlugin_11", "macc-cad-formplugin"), accountOrgNumber);
            } else {
                msg = String
                        .format(ResManager.loadKDString(
                                "导入失败，Excel数据中的核算组织“%1$s”在成本参数设置的完工产量新增方式为“%2$s”。",
                                "FactnedOutputBillEditPlugin_15", "macc-cad-formplugin"), accountOrgNumber,
                                showCompletetype);
            }


        } else {
            DynamicObjectCollection result = QueryServiceHelper.query("cad_sysparam",
                    "id, completetype", new QFilter[]{accountorgQF, costcenterQF, appNumQF});
            String showCompletetype = showCompletetype(result);
            if ("".equals(showCompletetype)) {
                msg = String
                        .format(ResManager.loadKDString(
                                "导入失败，Excel数据中的核算组织“%1$s”和成本中心“%2$s”在成本参数设置中没有设置导入方式，请在成本参数中修改。",
                                "FactnedOutputBillEditPlugin_16", "macc-cad-formplugin"), accountOrgNumber,
                                costCenterNumber);
            } else {
                msg = String
                        .format(ResManager.loadKDString(
                                "导入失败，Excel数据中的核算组织“%1$s”和成本中心“%2$s”在成本参数设置的完工产量新增方式为“%3$s”。",
                                "FactnedOutputBillEditPlugin_17", "macc-cad-formplugin"), accountOrgNumber,
                                costCenterNumber, showCompletetype);
            }

        }
        return msg;
    }

    /**
     * Returns the display name of the first non-empty completion type among the rows, or "" when
     * no row has one or the collection is null or empty.
     */
    private String showCompletetype(DynamicObjectCollection result) {
        if (result != null && !result.isEmpty()) {
            String realCompletetype = "";
            for (DynamicObject costparam : result) {
                realCompletetype = costparam.getString("completetype");
                if (!"".equals(realCompletetype)) {
                    SysParamEnum enumByValue = SysParamEnum.getEnumByValue(realCompletetype);
                    return enumByValue.getName();
                }
            }
        }
        return "";
    }

    /*
     * 功能描述: 控制生产组织字段的显示和必录
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        BasedataEdit basedataEdit = this.getControl("manuorg");
        // A multi-factory accounting org makes the production org visible and required; with no
        // org, or a single-factory org, the field is hidden and optional. It runs on bind and on
        // every org change.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            basedataEdit.setMustInput(true);
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            basedataEdit.setMustInput(false);
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }
}
