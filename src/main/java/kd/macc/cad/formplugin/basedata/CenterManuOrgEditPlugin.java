/*
 * Edit form for a bill that links cost centers, held in the entry rows, and a manufacturing org to
 * an accounting org held in the "org" header field. Both F7 pickers depend on that header org. The
 * cost center picker is limited to centers of that org that are not already in the entries. The
 * manufacturing org picker is limited to orgs the user may access and is cancelled when no org is
 * set. New bills take their org and manuorg defaults from the parent view's page cache. Before
 * unaudit and delete, date checks can cancel the operation, and after audit or unaudit the form
 * refreshes itself.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CenterManuOrgEditPlugin extends AbstractBillPlugIn {
    private static final String KEY_REFRESH = "refresh";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listeners are attached here, so both filters are in place before any picker
        // opens.
        this.initFilter();
    }

    private void initFilter() {
        BasedataEdit costCenterInput = this.getControl("costcenter");
        costCenterInput.addBeforeF7SelectListener((evt) -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // The list returned here is the picker's live filter list, so every QFilter added
            // below goes straight into the F7 query.
            List<QFilter> qFilters = this.getInputQFilters(evt);
            // With no accounting org the picker is not cancelled, unlike manuorg. Instead an id =
            // -1 condition is added.
            if (CadEmptyUtils.isEmpty(org)) {
                qFilters.add(new QFilter("id", "=", -1L));
            } else {
                QFilter orgQf = new QFilter("accountorg", "=", org.getLong("id"));
                qFilters.add(orgQf);
                // Cost centers already chosen in any entry row, including the row being edited,
                // are excluded. For example, rows holding 101 and 102 give "id not in (101, 102)".
                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
                Set<Long> centerIds = new HashSet<>();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    centerIds.add(dynamicObject.getLong("costcenter.id"));
                }

                if (!centerIds.isEmpty()) {
                    QFilter existSelectFilter = new QFilter("id", "not in", centerIds);
                    qFilters.add(existSelectFilter);
                }
            }

        });
        BasedataEdit manuOrg = this.getControl("manuorg");
        // Without a header org the user gets a tip and the picker is cancelled. Otherwise the
        // picker is limited to the org ids that ImportServiceHelper returns for this accounting
        // org, bill entity and app.
        manuOrg.addBeforeF7SelectListener((evt) -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(dynamicObject)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CenterManuOrgEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
            } else {
                Long org = dynamicObject.getLong("id");
                List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
            }
        });
    }

    /**
     * The model's entity name serves as the bill key for the permission lookup in the manuorg
     * filter.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Audit and unaudit both reload the form so that it shows the stored status. All other
        // operations leave the view as it is.
        switch (operateKey) {
            case "audit":
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "unaudit":
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Only unaudit and delete are checked. Every other operation passes straight through.
        switch (operate.getOperateKey()) {
            case "unaudit":
                this.checkUnAudit(args);
                break;
            case "delete":
                this.checkDelete(args);
                break;
            default:
                break;
        }

    }

    /**
     * Blocks deletion once the in-memory bill has an effective date. Such a bill has to be
     * unaudited and changed instead. The bill number is included in the tip.
     */
    private void checkDelete(BeforeDoOperationEventArgs e) {
        Date effectdate = this.getModel().getDataEntity().getDate("effectdate");
        if (effectdate != null) {
            String tips = String.format(ResManager.loadKDString("删除失败，%s单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。", "CenterManuOrgEditPlugin_1", "macc-cad-formplugin", new Object[0]), this.getModel().getDataEntity().getString("billno"));
            this.getView().showTipNotification(tips);
            e.setCancel(true);
        }

    }

    /**
     * Reads the expiry date from the database by the bill's id rather than from the form. If that
     * date lies before now, for example yesterday, unaudit is cancelled. A null or future date
     * lets it proceed.
     */
    private void checkUnAudit(BeforeDoOperationEventArgs e) {
        QFilter qFilter = new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_centermanuorg", "id,billno,expdate", qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date expdate = dynamicObject.getDate("expdate");
            if (expdate != null && expdate.before(new Date())) {
                String tips = String.format(ResManager.loadKDString("%s：反审核失败，数据已经失效，无法进行反审核。", "CenterManuOrgEditPlugin_3", "macc-cad-formplugin", new Object[0]), dynamicObject.getString("billno"));
                this.getView().showTipNotification(tips);
                e.setCancel(true);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initBillDefaultValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Once the effective date is filled, the bill number is locked.
        Date effectdate = this.getModel().getDataEntity().getDate("effectdate");
        if (effectdate != null) {
            this.getView().setEnable(false, new String[]{"billno"});
        }

    }

    private void initBillDefaultValue() {
        IDataModel model = this.getModel();
        // The defaults come from the page cache of the view that opened this form. "org" holds a
        // JSON list and "manuorg" holds a plain value.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String orgs = pageCache.get("org");
        if (!CadEmptyUtils.isEmpty(orgs)) {
            // Only the first element is used. For a cached "[1001,1002]" the org becomes 1001.
            List<Object> orgList = (List)SerializationUtils.fromJsonString(orgs, List.class);
            model.setValue("org", orgList.get(0));
        }

        String manuorg = pageCache.get("manuorg");
        if (!CadEmptyUtils.isEmpty(manuorg)) {
            model.setValue("manuorg", manuorg);
        }

        String appId = this.getView().getFormShowParameter().getAppId();
        if (!CadEmptyUtils.isEmpty(appId)) {
            // Records which app created the bill, taken from the form's show parameter.
            model.setValue("appnum", appId);
        }

    }

    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        return qFilters;
    }
}
