/*
 * Edits cost collection settings: an org plus a bizsettingentry grid where each row pairs a cost
 * collection bill with a source bill and an optional transaction type, business types and
 * inventory scheme. F7 listeners narrow each lookup by what the focused row already holds, using
 * the collection-to-source map filled in initialize, which runs before any lookup can open.
 * afterBindData and propertyChanged apply the same per-row enable rules keyed on the collection
 * bill number, and beforeItemClick stamps audit fields and blocks saving an empty setting.
 */
package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.PermissionBillPlugin;

public class CostCollectionSettingEdit extends PermissionBillPlugin {

    /**
     * Maps a collection bill number to the source bill numbers allowed for it; filled once in
     * initialize and only read afterwards.
     */
    private Map<String, List<String>> collectBillAndSrcBillMap = new HashMap(16);

    public void initialize() {
        super.initialize();
        setCollectBillAndSrcBillMap();
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("bizsettingentry");
        addListener();
    }

    private void addListener() {

        String appId = getView().getFormShowParameter().getAppId();

        BasedataEdit org = (BasedataEdit)this.getControl("org");
        org.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // Org choices are limited to the ids OrgHelper reports as permitted for this bill
            // entity within the current app.
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
            filters.add(new QFilter("id", QCP.in, hasPermAccountOrgIds));
        });

        // The app id picks the material-use collection bill offered: sca gives sca_matusecollect,
        // any other app gives aca_matusecollect.
        String matUseCollect = "sca".equals(appId) ? "sca_matusecollect" : "aca_matusecollect";
        BasedataEdit collectionBill = (BasedataEdit)this.getControl("collectionbill");
        collectionBill.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            List<String> collectionBills = Arrays.asList("cad_costobject", "cad_plannedoutputbill", "cad_factnedoutputbill",
                    matUseCollect);
            filters.add(new QFilter("number", QCP.in, collectionBills));
        });

        BasedataEdit sourceBill = (BasedataEdit)this.getControl("sourcebill");
        sourceBill.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // The lookup uses the row focused in bizsettingentry; with no row nothing is filtered,
            // and with no collection bill the dropdown is cancelled with a tip.
            int index = getModel().getEntryCurrentRowIndex("bizsettingentry");
            DynamicObject row = getModel().getEntryRowEntity("bizsettingentry", index);
            if (row == null) return;
            if (row.getDynamicObject("collectionbill") == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择成本归集单据。", "CostCollectionSettingEdit_0", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String ccBill = row.getString("collectionbill.number");
            List<String> srcBills = collectBillAndSrcBillMap.get(ccBill);
            List<String> existSrcBillIds = getExistSrcBillIds(ccBill);
            // Arrays.asList lists are fixed-size, so a copy is taken before removeAll and the
            // shared map entry stays unchanged. Example: for cad_costobject with pom_mftorder
            // already used in a row of that bill, only om_mftorder remains offered.
            srcBills = new ArrayList(srcBills);
            srcBills.removeAll(existSrcBillIds);

            filters.add(new QFilter("number", QCP.in, srcBills));
        });

        BasedataEdit transactionType = (BasedataEdit)this.getControl("transactiontype");
        transactionType.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            int index = getModel().getEntryCurrentRowIndex("bizsettingentry");
            DynamicObject row = getModel().getEntryRowEntity("bizsettingentry", index);
            String srcBill = row.getString("sourcebill.number");
            // Manufacturing order sources restrict transaction types by domain, 3 for pom_mftorder
            // and 5 for om_mftorder; any other source bill adds no filter.
            if ("pom_mftorder".equals(srcBill)){
                filters.add(new QFilter("transactiontype.domain","=","3"));
            }
            if ("om_mftorder".equals(srcBill)){
                filters.add(new QFilter("transactiontype.domain","=","5"));
            }
        });

        BasedataEdit bizType = (BasedataEdit)this.getControl("biztype");
        bizType.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            int index = getModel().getEntryCurrentRowIndex("bizsettingentry");
            DynamicObject row = getModel().getEntryRowEntity("bizsettingentry", index);

            String srcBill = row.getString("sourcebill.number");
            if (CadEmptyUtils.isEmpty(srcBill)) return;
            // Business types come from the bill type parameter of the bos_billtype record found
            // for the source bill's form; each of its entryentity rows contributes one
            // biztypenumber id.
            QFilter filter = new QFilter("billformid.number", QCP.equals, srcBill);
            DynamicObject billtype = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter[]{filter});
            if (billtype == null) {
                return;
            }
            DynamicObject billTypeParam = SysParamHelper.getBillTypeParameter(srcBill, billtype.getLong("id"));
            if (billTypeParam == null) return;
            DynamicObjectCollection entryEntities = billTypeParam.getDynamicObjectCollection("entryentity");

            Set<Long> bizTypeIds = new HashSet(10);
            for (DynamicObject entryEntity : entryEntities){
                bizTypeIds.add(entryEntity.getLong("biztypenumber.id"));
            }
            // If the source bill, its bill type, the parameter or the collected ids are missing,
            // the lookup opens with no business type filter.
            if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                filters.add(new QFilter("id", QCP.in, bizTypeIds));
            }
        });

        BasedataEdit invscheme = (BasedataEdit)this.getControl("invscheme");
        invscheme.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            int index = getModel().getEntryCurrentRowIndex("bizsettingentry");
            DynamicObject row = getModel().getEntryRowEntity("bizsettingentry", index);
            String srcBill = row.getString("sourcebill.number");

            // biztype holds a collection whose entries reference the chosen business types through
            // fbasedataid.
            DynamicObjectCollection biztypes = row.getDynamicObjectCollection("biztype");
            Set<Long> bizTypeIds = new HashSet(10);
            for (DynamicObject biztype : biztypes) {
                bizTypeIds.add(biztype.getLong("fbasedataid.id"));
            }
            // Inventory schemes are filtered only when both a source bill and at least one
            // business type are set; the scheme must then belong to that bill form and include one
            // of those business types.
            if (CadEmptyUtils.isEmpty(srcBill) || CadEmptyUtils.isEmpty(bizTypeIds)) return;

            filters.add(new QFilter("billform.id", "=", srcBill));
            filters.add(new QFilter("bitypeentry.biztype", QCP.in, bizTypeIds));
        });
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initData();
    }

    /**
     * 点击事件
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String key = evt.getOperationKey();
        DynamicObjectCollection bizSettingEntry;
        DynamicObject bizSetting;
        switch (key) {
            case "save": {
                // Before saving, the record is stamped with the app id, the current user and the
                // current time.
                getModel().setValue("appnum",getView().getFormShowParameter().getAppId());
                getModel().setValue("modifier",RequestContext.get().getUserId() );
                getModel().setValue("modifytime",new Date());
                bizSettingEntry = (DynamicObjectCollection) getModel().getEntryEntity("bizsettingentry");
                if (CadEmptyUtils.isEmpty(bizSettingEntry)) {
                    getView().showTipNotification(String.format(
                        ResManager.loadKDString("请按要求填写“成本归集单据”和“来源单据”。", "CostCollectionSettingEdit_1", "macc-cad-formplugin",
                            new Object[0])));
                    evt.setCancel(true);
                    return;
                } else if (bizSettingEntry.size() > 1){
                    return;
                }
                bizSetting = bizSettingEntry.get(0);
                DataEntityPropertyCollection properties = bizSetting.getDataEntityType().getProperties();
                boolean isSetValue = false;

                // The single row counts as filled if any property except seq holds a non-empty
                // string or a non-empty collection; values of other types, such as a single
                // basedata reference, are not considered.
                for (IDataEntityProperty property : properties) {
                    if (property.getName().equals("seq")) continue;
                    if (bizSetting.get(property) instanceof String) {
                        if (!CadEmptyUtils.isEmpty(bizSetting.getString(property))) {
                            isSetValue = true;
                            break;
                        }
                        continue;
                    }
                    if (bizSetting.get(property) instanceof DynamicObjectCollection) {
                        if (!StringUtils.isEmpty(bizSetting.get(property)) && bizSetting.getDynamicObjectCollection(property).size() > 0) {
                            isSetValue = true;
                            break;
                        }
                        continue;
                    }
                }

                if (!isSetValue) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("请按要求填写“成本归集单据”和“来源单据”。", "CostCollectionSettingEdit_1", "macc-cad-formplugin",
                                    new Object[0])));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    private void initData() {
        FormShowParameter fsp = getView().getFormShowParameter();
        Object org = fsp.getCustomParam("org");
        // An org passed in by the caller is set and locked; with none or "0", the login org is
        // preselected only if it is among the permitted orgs, and the field stays editable.
        if ((StringUtils.isEmpty(org)) || ("0".equals(org))) {
            List<Long> permCalOrgIds = OrgHelper.getHasPermAccountOrgIds("cad_costcollectionsetting", getView().getFormShowParameter().getAppId());
            long orgId = RequestContext.get().getOrgId();
            if (permCalOrgIds.contains(Long.valueOf(orgId))) {
                getModel().setValue("org", Long.valueOf(orgId));
            }
            getView().setEnable(Boolean.valueOf(true), new String[]{"org"});
        } else {
            getModel().setValue("org", org);
            getView().setEnable(Boolean.valueOf(false), new String[]{"org"});
        }

        // 根据成本归集单据设置字段是否可编辑
        DynamicObjectCollection bizsettingentry = (DynamicObjectCollection) getModel().getEntryEntity("bizsettingentry");
        // Rows for cad_costobject or cad_plannedoutputbill lock biztype and invscheme, rows for
        // the actual-output or either material-use bill lock transactiontype; propertyChanged
        // applies the same rules when the bill is changed.
        int i = 0;
        for (; i < bizsettingentry.size(); i++) {
            DynamicObject row = (DynamicObject) bizsettingentry.get(i);
            DynamicObject collectionbill = (DynamicObject) row.get("collectionbill");
            if (collectionbill != null) {
                String collectType = collectionbill.getString("number");
                if (!CadEmptyUtils.isEmpty(collectType)) {
                    if (("cad_costobject".equals(collectType)) || ("cad_plannedoutputbill".equals(collectType))) {
                        getView().setEnable(Boolean.valueOf(false), i, new String[]{"biztype", "invscheme"});
                    }
                    if (("cad_factnedoutputbill".equals(collectType)) || ("sca_matusecollect".equals(collectType))
                            || ("aca_matusecollect".equals(collectType))) {
                        getView().setEnable(Boolean.valueOf(false), i, new String[]{"transactiontype"});
                    }
                }
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change set entry is read; a null new value returns early, so clearing a
        // collection bill leaves the dependent fields and their enabled state as they were.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        String proName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (proName) {
            case "collectionbill": {
                String collectType = ((DynamicObject)newValue).getString("number");
                if (CadEmptyUtils.isEmpty(collectType)) return;
                // Changing the collection bill clears the fields that depend on it, re-enables all
                // three, then disables the ones that do not apply to the new bill.
                getModel().setValue("sourcebill", null, rowIndex);
                getModel().setValue("transactiontype", null, rowIndex);
                getModel().setValue("biztype", null, rowIndex);
                getModel().setValue("invscheme", null, rowIndex);
                getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"transactiontype", "biztype", "invscheme"});
                if (("cad_costobject".equals(collectType)) || ("cad_plannedoutputbill".equals(collectType))) {
                    getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"biztype", "invscheme"});
                }
                // break skips the final lock for any collection bill other than the actual-output
                // and the two material-use numbers.
                if (!("cad_factnedoutputbill".equals(collectType)) && !("sca_matusecollect".equals(collectType))
                        && !("aca_matusecollect".equals(collectType))) break;
                getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"transactiontype"});
            }
        }
    }

    private List<String> getExistSrcBillIds(String ccBill) {
        List<String> existCollectionIds = new ArrayList(10);
        DynamicObjectCollection bizSettingEntry = (DynamicObjectCollection) getModel().getEntryEntity("bizsettingentry");
        if (CadEmptyUtils.isEmpty(bizSettingEntry)) {
            return existCollectionIds;
        }
        // Collects the source bill numbers of every row with the given collection bill number, the
        // focused row included, so its own current source bill is also removed from the choices.
        bizSettingEntry.stream().filter(p -> ccBill.equals(p.getString("collectionbill.number")))
                .forEach(p -> existCollectionIds.add(p.getString("sourcebill.number")));
        return existCollectionIds;
    }

    private void setCollectBillAndSrcBillMap() {
        // cad_costobject and cad_plannedoutputbill share the same two order sources, and the sca
        // and aca material-use bills share the same seven stock sources.
        this.collectBillAndSrcBillMap.put("cad_costobject", Arrays.asList(new String[]{"pom_mftorder", "om_mftorder"}));
        this.collectBillAndSrcBillMap.put("cad_plannedoutputbill", Arrays.asList(new String[]{"pom_mftorder", "om_mftorder"}));
        this.collectBillAndSrcBillMap.put("cad_factnedoutputbill", Arrays.asList(new String[]{"im_mdc_mftmanuinbill",
                "im_mdc_mftreturnbill", "im_mdc_omcmplinbill","im_productinbill"}));
        this.collectBillAndSrcBillMap.put("sca_matusecollect",
                Arrays.asList(new String[]{"im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_mftfeedorder", "im_mdc_omoutbill",
                        "im_mdc_omreturnbill", "im_mdc_omfeedbill", "im_materialreqoutbill"}));
        this.collectBillAndSrcBillMap.put("aca_matusecollect",
                Arrays.asList(new String[]{"im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_mftfeedorder", "im_mdc_omoutbill",
                        "im_mdc_omreturnbill", "im_mdc_omfeedbill", "im_materialreqoutbill"}));
    }
}
