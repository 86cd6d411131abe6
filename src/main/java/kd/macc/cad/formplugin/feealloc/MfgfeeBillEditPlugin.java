/*
 * Drives the edit form of the manufacturing fee collection bill (entity cad_mfgfeebill). At
 * listener registration it attaches filters to the header base-data pickers; each filter reads the
 * current header values (org, cost account, manufacturing org, allocation type, cost center) when
 * the picker opens. After binding, a new bill is prefilled from list parameters or copied values,
 * and a saved bill is locked when it has a source bill or downstream allocation bills. Property
 * changes cascade: cost account drives currency, period and the multi-factory field, and
 * allocation type drives the cost-center, cost-object and product-group fields. Before save it
 * checks the manufacturing org, the outsourcing type and the book date, and the searchup operation
 * opens the source documents.
 */
package kd.macc.cad.formplugin.feealloc;

import java.text.SimpleDateFormat;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Desc 制造费用归集单表单编辑
 */
public class MfgfeeBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Used only for info logging of the bill id on bind and of the cost account id passed in from
     * the list.
     */
    private Log logger = LogFactory.getLog(MfgfeeBillEditPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The picker listeners are attached here, once per view, so that every picker's filters are in
     * place before the user can open one.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 成本中心，成本对象，费用项目过滤
        initFilter();
    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    private void initFilter() {
        // 成本中心
        BasedataEdit costCenterInput = this.getControl("costcenter");
        // Cost center picker: without an org it narrows the list to id -1 and stops before any
        // other filter is added. With multi-factory on, it allows only the centers returned for
        // the org and manufacturing org. Otherwise it allows centers whose accountorg is the org.
        // In the last two cases it also adds the allocation-type filter.
        costCenterInput.addBeforeF7SelectListener((evt) -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = getInputQFilters(evt);
            if (CadEmptyUtils.isEmpty(org)) {
                qFilters.add(new QFilter("id", "=", -1L));
                return;
            }

            Long orgId = org.getLong("id");
            // Multi-factory is decided by the cost account, as in the cost object list and save.
            if (CostAccountHelper.isEnableMulFactory(this.getModel().getDataEntity().getLong("costaccount.id"))) {

                // With multi-factory on, a manufacturing org is required, so the picker is
                // cancelled with a tip rather than opened with an incomplete filter.
                Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
                if (CadEmptyUtils.isEmpty(manuorg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写生产组织。", "MfgfeeBillEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                List<Long> manuOrgs = new ArrayList();
                manuOrgs.add(manuorg);
                // The helper takes a list, but it is given a single manufacturing org here; the
                // app id is passed as well.
                Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgs, this.getView().getFormShowParameter().getAppId());
                // An empty result becomes an id -1 filter rather than an "in" clause over an empty
                // set.
                if (centerIds.isEmpty()) {
                    qFilters.add(new QFilter("id", "=", -1));
                } else {
                    qFilters.add(new QFilter("id", "in", centerIds));
                }
            } else {
                QFilter orgQf = new QFilter("accountorg", "=", org.getLong("id"));
                qFilters.add(orgQf);
            }
            // Both branches above reach this line, so the orgduty filter from getAllocMoldQF
            // always joins the org-based filter. For example, allocmold "B" restricts the centers
            // to orgduty.number "5".
            qFilters.add(this.getAllocMoldQF());
        });

        // 成本核算账簿
        BasedataEdit costaccountInput = this.getControl("costaccount");
        // Cost account picker: without an org it narrows to id -1. Otherwise it uses the helper's
        // filter of enabled cost accounts for the org and the current app id.
        costaccountInput.addBeforeF7SelectListener((evt) -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = getInputQFilters(evt);
            if (CadEmptyUtils.isEmpty(org)) {
                qFilters.add(new QFilter("id", "=", -1L));
                return;
            }
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"), this.getView().getFormShowParameter().getAppId());
            qFilters.add(enabledCostAccountIdsFilter);
        });

        BasedataEdit expenseItem = this.getControl("expenseitem");
        // Only leaf expense items can be picked; no header value affects this filter.
        expenseItem.addBeforeF7SelectListener((evt) -> {
            List<QFilter> qFilters = getInputQFilters(evt);
            qFilters.add(new QFilter("isleaf", "=", true));
        });

        BasedataEdit productGroupInput = this.getControl("productgroup");
        // The product group control may be absent from the form layout, so the listener is
        // attached only when getControl returns it.
        if (productGroupInput != null) {
            productGroupInput.addBeforeF7SelectListener((evt) -> {
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                List<QFilter> qFilters = getInputQFilters(evt);
                if (CadEmptyUtils.isEmpty(org)) {
                    qFilters.add(new QFilter("id", "=", -1L));
                } else {
                    // Product groups are limited to the bill's org and to grouptype "3".
                    qFilters.add(new QFilter("org", "=", org.get("id")));
                    qFilters.add(new QFilter("grouptype", "=", "3"));
                }
            });
        }

        BasedataEdit costObjectInput = this.getControl("costobject");
        if (costObjectInput != null) {
            // Cost object picker: with multi-factory on it needs a manufacturing org, and it
            // always needs a cost center. Otherwise it cancels with a tip, so the list is never
            // shown unfiltered by cost center.
            costObjectInput.addBeforeF7SelectListener((evt) -> {
                List<QFilter> qFilters = getInputQFilters(evt);
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject manuorg = dataEntity.getDynamicObject("manuorg");
                boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(this
                        .getModel().getDataEntity().getLong("costaccount.id"));
                if (enableMulFactory && CadEmptyUtils.isEmpty(manuorg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写生产组织。", "MfgfeeBillEditPlugin_0", "macc-cad-formplugin",
                            new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
                if (!CadEmptyUtils.isEmpty(costCenter)) {
                    qFilters.add(new QFilter("costcenter", "=", costCenter.get("id")));
                    DynamicObject productGroup = dataEntity.getDynamicObject("productgroup");
                    if (productGroup != null) {
                        // When a product group is chosen, its entry materials are read and the
                        // cost objects are limited to those materials.
                        DynamicObjectCollection productGroupRes = QueryServiceHelper.query(
                                "cad_productintogroup",
                                "entryentity.material AS material",
                                new QFilter[]{new QFilter(
                                        "id",
                                        "=",
                                        productGroup.getPkValue())});
                        List<Object> fieldList = DynamicObjectHelper.getFieldList(
                                productGroupRes,
                                "material");
                        // If the group has no materials, the listener returns here. The list is
                        // then filtered only by cost center, and the aca producttype filter below
                        // is skipped as well.
                        if (CadEmptyUtils.isEmpty(fieldList)) {
                            return;
                        }
                        qFilters.add(new QFilter("material", "in", fieldList));
                    }
                    String appNum = this.getView().getFormShowParameter().getAppId();
                    // In the aca app the cost objects are further limited to producttype "C".
                    if ("aca".equals(appNum)) {
                        qFilters.add(new QFilter("producttype", "=", "C"));
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写成本中心。", "MfgfeeBillEditPlugin_1", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            });
        }

        BasedataEdit manuOrg = this.getControl("manuorg");
        // Manufacturing org picker: an accounting org must be chosen first. The list is then
        // limited to the production orgs the current user has permission for under that org, for
        // this bill entity and the current app (or its default).
        manuOrg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            Long org = this.getModel().getDataEntity().getLong("org.id");
            if (CadEmptyUtils.isEmpty(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgfeeBillEditPlugin_2", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
            } else {
                List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
            }
        });

        //预算方案
        BasedataEdit planScheme = this.getControl("planscheme");
        // Budget schemes are limited to the bill's current cost account, read when the picker
        // opens.
        planScheme.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            Long costaccount = this.getModel().getDataEntity().getLong("costaccount.id");
            qList.add(new QFilter("costaccount", "=", costaccount));
        });
    }

    /**
     * The data entity type name is passed to the permission lookup of the manufacturing org
     * picker.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * True only when the current app number is "eca"; it controls which allocation types are
     * offered and whether the product group is shown.
     */
    private boolean isEca() {
        String appNum = AppIdHelper.getCurAppNum(this.getView());
        return "eca".equals(appNum);
    }

    /**
     * Returns the picker's live filter list, so adding to it changes what the picker shows;
     * callers rely on this instead of setting a new list.
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        return filterParameter.getQFilters();
    }

    /**
     * The order matters: must-input and combo items are set first, then the manufacturing org
     * visibility. Next, new or unsaved bills are initialized while saved bills are enabled or
     * locked. Finally the org, cost account and bill number are locked, and the outsourcing and
     * cost object fields are set from the now-final values.
     */
    @Override
    public void afterBindData(EventObject e) {
        setMustInputCostCenter();
        initEcaApp();

        Long id = (Long) this.getModel().getValue("id");
        // 显示隐藏多工厂字段
        setManuOrg();
        logger.info("MfgfeeBillEditPlugin afterBindData id=>{}", id);
        boolean flag = false;
        // An id alone does not prove the bill was saved, so the database is checked. flag is true
        // only when a cad_mfgfeebill row with this id exists.
        if (id != null && id != 0L) {
            QFilter filter = new QFilter("id", "=", id);
            flag = QueryServiceHelper.exists("cad_mfgfeebill", filter.toArray());
        }
        // 非sca应用显示项目信息
        this.getView().setVisible(!AppIdHelper.isSCA(getView()), "projectnumber", "tracknumber", "lot");
        // This covers new or not-yet-saved bills. A copy keeps the copied header and only
        // refreshes the book date and period; any other new bill is filled from the list's
        // parameters.
        if ((id == null || id == 0L || !flag)) {
            if (!"copy".equals(this.getView().getFormShowParameter().getCustomParam("operate"))) {
                initByListData();
            } else {
                long costAccount = this.getModel().getDataEntity().getLong("costaccount.id");
                if (!CadEmptyUtils.isEmpty(costAccount)) {
                    // The book date defaults to the end date of the cost account's current period,
                    // which checkBookDate later compares by year and month.
                    this.getModel().setValue("bookdate", PeriodHelper.getCurrentPeriodenddate(costAccount));
                }
                setPeriod();
            }

            // Initialization writes several values, so the dirty flag is reset afterwards;
            // otherwise an untouched new bill would prompt to save on close.
            this.getModel().setValue("sourcetype", "NEW");
            this.getModel().setDataChanged(false);
        } else {
            setBillEnable();
        }

        // The org and cost account are always locked after binding, including on new bills, so
        // they can only come from list parameters or a copy.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"org"});
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"costaccount"});
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"billno"});
        }

        setOutSourceType();
        setCostObjectIsShow();
    }

    // 初始分配类型
    private void initEcaApp() {
        // Builds the three allocation types: A for non-production, B for auxiliary production and
        // C for basic production. In the eca app, B stays in the list but is hidden and the
        // product group field is hidden too. Item order follows HashMap iteration, not insertion
        // order.
        Boolean isEca = this.isEca();
        ComboEdit allocMoldCom = this.getControl("allocmold");
        Map<String, LocaleString> allocMoldMap = new HashMap(4);
        allocMoldMap.put("A", new LocaleString(ResManager.loadKDString("非生产分配", "MfgfeeBillEditPlugin_15", "macc-cad-formplugin", new Object[0])));
        allocMoldMap.put("B", new LocaleString(ResManager.loadKDString("辅助生产分配", "MfgfeeBillEditPlugin_16", "macc-cad-formplugin", new Object[0])));
        allocMoldMap.put("C", new LocaleString(ResManager.loadKDString("基本生产分配", "MfgfeeBillEditPlugin_17", "macc-cad-formplugin", new Object[0])));
        List<ComboItem> comboItems = new ArrayList(allocMoldMap.size());

        for (Map.Entry<String, LocaleString> entry : allocMoldMap.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(entry.getValue());
            if ("B".equals(entry.getKey())) {
                item.setItemVisible(!isEca);
            }

            comboItems.add(item);
        }

        if (isEca) {
            this.getView().setVisible(false, new String[]{"productgroup"});
        }

        allocMoldCom.setComboItems(comboItems);
    }


    /**
     * In the sca app the outsourcing type is simply hidden. Otherwise it is shown only when
     * allocmold is "C" and the chosen cost object has isoutsource true; in every other case it is
     * hidden and set to a blank value. When shown, it is editable only if the bill has no
     * srcbillnum, it defaults to "A" on a new bill, and its two combo items are loaded.
     */
    private void setOutSourceType() {
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("sca".equals(appId)) {
            this.getView().setVisible(false, new String[]{"outsourcetype"});
        } else {
            // Captured before the resets below, so that recomputing display defaults never marks
            // the bill as edited.
            boolean dataChanged = this.getModel().getDataChanged();
            // 委外成本类型在基本生产时显示，且成本对象为委外时显示。分配来源单据分配产生的，委外成本类型不可编辑
            if ("C".equals(this.getModel().getDataEntity().getString("allocmold"))) {
                long costObject = this.getModel().getDataEntity().getLong("costobject.id");
                QFilter filter = new QFilter("id", "=", costObject);
                // The lookup runs even when no cost object is set; it then queries id 0, and a
                // null result leads to the hidden branch.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costobject", "isoutsource", filter.toArray());
                if (dynamicObject != null && dynamicObject.getBoolean("isoutsource")) {
                    this.getView().setVisible(true, new String[]{"outsourcetype"});
                    if (CadEmptyUtils.isEmpty(costObject)) {
                        this.getView().setEnable(Boolean.valueOf(false), new String[]{"outsourcetype"});
                        this.getModel().setValue("outsourcetype", " ");
                    } else {
                        String srcSys = this.getModel().getDataEntity().getString("srcbillnum");
                        if (StringUtils.isNotBlank(srcSys)) {
                            this.getView().setEnable(Boolean.valueOf(false), new String[]{"outsourcetype"});
                        } else {
                            this.getView().setEnable(Boolean.valueOf(true), new String[]{"outsourcetype"});
                        }

                        // The "A" default is applied only in ADDNEW status; an existing bill keeps
                        // its stored outsourcing type.
                        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                            this.getModel().setValue("outsourcetype", "A");
                        }

                        this.setOutSourceItem();
                    }
                } else {
                    this.getView().setVisible(false, new String[]{"outsourcetype"});
                    this.getModel().setValue("outsourcetype", " ");
                }
            } else {
                this.getView().setVisible(false, new String[]{"outsourcetype"});
                this.getModel().setValue("outsourcetype", " ");
            }

            // The resets above are display defaults, so the dirty flag keeps its prior state.
            this.getModel().setDataChanged(dataChanged);
        }
    }

    // 委外成本项目初始化
    private void setOutSourceItem() {
        // The outsourcing type combo is given two items: A for outsourced processing fee and B for
        // outsourced expenses.
        List<ComboItem> items = new ArrayList();
        ComboItem itemA = new ComboItem();
        itemA.setCaption(new LocaleString(ResManager.loadKDString("委外加工费", "MfgfeeBillEditPlugin_3", "macc-cad-formplugin", new Object[0])));
        itemA.setValue("A");
        items.add(itemA);
        ComboItem itemB = new ComboItem();
        itemB.setCaption(new LocaleString(ResManager.loadKDString("委外费用", "MfgfeeBillEditPlugin_4", "macc-cad-formplugin", new Object[0])));
        itemB.setValue("B");
        items.add(itemB);
        ComboEdit amountEditor = this.getView().getControl("outsourcetype");
        amountEditor.setComboItems(items);
    }

    // 根据来源单据及下游分配单据确定表单是否可编辑
    private void setBillEnable() {
        // The lock check runs when the operate param is blank or is neither "new" nor "copy".
        // After the new or copy operations, beforeDoOperation sets the param, so those bills are
        // always editable.
        Object operate = this.getView().getFormShowParameter().getCustomParam("operate");
        if (!StringUtils.isNotBlank(operate) || !StringUtils.equals("new", operate.toString())
                && !StringUtils.equals("copy", operate.toString())) {
            String srcSys = this.getModel().getDataEntity().getString("srcbillnum");
            // A bill with a source bill number is always locked.
            if (StringUtils.isNotBlank(srcSys)) {
                this.setEnable(false);
            } else {
                // A bill without a source is locked when any downstream bill cites it. That means
                // a non-production, auxiliary or basic allocation bill with a source entry of type
                // "A" pointing to this id, or a cad_mfgfeeallocco bill with an expense entry of
                // source type "A". Any single match sets flag to false.
                QFilter filter = new QFilter("srcbillentry.srcbill", "=",
                        Long.valueOf(this.getModel().getDataEntity().getLong("id")));
                filter.and("srcbillentry.type", "=", "A");
                boolean nonExists = QueryServiceHelper.exists("cad_nonprodalloc", filter.toArray());
                boolean auxExists = QueryServiceHelper.exists("cad_auxprodalloc", filter.toArray());
                boolean basicExists = QueryServiceHelper.exists("cad_basicalloc", filter.toArray());
                QFilter centerFilter = new QFilter("srcexpentry.expbillid", "=",
                        Long.valueOf(this.getModel().getDataEntity().getLong("id")));
                centerFilter.and("srcexpentry.srctype", "=", "A");
                boolean cooExists = QueryServiceHelper.exists("cad_mfgfeeallocco",
                        centerFilter.toArray());
                boolean flag = true;
                if (nonExists || auxExists || basicExists || cooExists) {
                    flag = false;
                }

                this.setEnable(flag);
            }
        } else {
            this.setEnable(true);
        }
    }

    // 设置界面可编辑性
    private void setEnable(boolean flag) {
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"costaccount"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"manuorg"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"period"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"allocmold"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"costcenter"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"costcentertype"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"expenseitem"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"totalamount"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"currency"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"costobject"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"bookdate"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"outsourcetype"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"productgroup"});
        this.getView().setEnable(Boolean.valueOf(flag), new String[]{"projectnumber", "tracknumber", "lot"});

        // 是否显示成本对象
        long costObjectId = this.getModel().getDataEntity().getLong("costobject.id");
        // An empty cost object is shown only while the bill is editable; a filled one keeps
        // whatever visibility it already had.
        if (CadEmptyUtils.isEmpty(costObjectId)) {
            this.getView().setVisible(flag, new String[]{"costobject"});
            this.getView().setVisible(flag, new String[]{"costobjectname"});
        }
    }

    // 用列表传入的参数初始化单据
    private void initByListData() {
        IDataModel model = this.getModel();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String orgId = (String) fsp.getCustomParam("accountorgId");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            model.setValue("org", orgId);
        }

        String costAccountId = (String) fsp.getCustomParam("costaccountId");
        this.logger.info("initByListData costAccountId ==>{}", costAccountId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            model.setValue("costaccount", costAccountId);
            model.setValue("bookdate", PeriodHelper.getCurrentPeriodenddate(Long.parseLong(costAccountId)));
        }
        // 应用
        model.setValue("appnum", this.getView().getFormShowParameter().getAppId());
        // 多工厂
        boolean enableMulFactory = CadEmptyUtils.isEmpty(costAccountId) ? false
                : CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccountId));
        // The manufacturing org parameter is used only when the cost account has multi-factory on.
        // Otherwise the field is cleared, and it is shown only if multi-factory is on.
        String manuOrg = (String) fsp.getCustomParam("manuorg");
        if (!CadEmptyUtils.isEmpty(manuOrg) && enableMulFactory) {
            this.getModel().setValue("manuorg", manuOrg);
        } else {
            this.getModel().setValue("manuorg", null);
            this.getView().setVisible(enableMulFactory, new String[]{"manuorg"});
        }
        // Set after manuorg, whose change clears the cost center.
        String costCenterId = (String) fsp.getCustomParam("costCenterId");
        // Setting the cost center also derives the allocation type from it.
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            model.setValue("costcenter", costCenterId);
            this.initAllocMold(costCenterId);
        }
    }

    /**
     * Maps the center's orgduty.number to an allocation type: "4" gives C, "5" gives B and
     * anything else gives A. For example, a center with orgduty "5" sets allocmold to "B". Setting
     * allocmold fires propertyChanged, which clears costcenter, so the center is written again
     * afterwards.
     */
    private void initAllocMold(String costCenterId) {
        DynamicObject costCenter = this.getModel().getDataEntity().getDynamicObject("costcenter");
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            return;
        }
        String orgduty = costCenter.getString("orgduty.number");
        String allocMold = "";
        if ("4".equals(orgduty)) {
            allocMold = "C";
        } else if ("5".equals(orgduty)) {
            allocMold = "B";
        } else {
            allocMold = "A";
        }
        this.getModel().setValue("allocmold", allocMold);
        this.getModel().setValue("costcenter", costCenterId);
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    /**
     * Keeps dependent header fields consistent with the field the user just changed. Several cases
     * write other fields, which fire this method again; for example, setting costaccount from the
     * org case runs the costaccount case.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject org = dataEntity.getDynamicObject("org");
                // The cost account is filled in only when the org has exactly one standard-cost
                // account; setPeriod then runs with whatever account the bill holds.
                if (org != null) {
                    this.setCostAccount(org.getLong("id"));
                }
                this.setPeriod();
                break;
            case "costaccount":
                this.setCurrency();
                this.setPeriod();
                this.setManuOrg();
                break;
            case "allocmold":
                // Changing the allocation type clears the cost center, because getAllocMoldQF ties
                // the allowed centers to the type. It then refreshes must-input, product group,
                // cost object visibility and dimension enablement.
                this.getModel().setValue("costcenter", null);
                this.setMustInputCostCenter();
                this.cleanInputByAllocMold();
                this.setCostObjectIsShow();
                this.setProductGroupEnable();
                this.setAllocDimEnable();
                break;
            case "costcenter":
                // A cost object belongs to a cost center, through the costcenter filter in its
                // picker, so changing the center clears it.
                this.setCostObjectValueIsNull();
                break;
            case "manuorg":
                // The cost center and cost object pickers both depend on the manufacturing org, so
                // both are cleared.
                this.setCostObjAndCosCenterIsNull();
                break;
            case "costobject":
                this.setOutSourceType();
                break;
            case "bookdate":
                // The check is skipped when either the book date or the period is empty.
                Object bookDateObj = this.getModel().getValue("bookdate");
                DynamicObject period = (DynamicObject) this.getModel().getValue("period");
                if (bookDateObj != null && period != null) {
                    Date bookDate = (Date) bookDateObj;
                    Date beginDate = period.getDate("begindate");
                    Date endDate = period.getDate("enddate");
                    // before/after are strict, so a book date equal to the period's begin or end
                    // date is accepted. An out-of-range date is cleared and the dirty flag keeps
                    // its prior state.
                    if (bookDate.before(beginDate) || bookDate.after(endDate)) {
                        boolean dataChanged = this.getModel().getDataChanged();
                        this.getModel().setValue("bookdate", (Object) null);
                        this.getModel().setDataChanged(dataChanged);
                        this.getView().showTipNotification(ResManager.loadKDString("记账日期范围需在当前期间之内。", "MfgfeeBillEditPlugin_6", "macc-cad-formplugin", new Object[0]));
                    }
                }
        }
    }

    /**
     * The product group is editable only for allocation type C; for any other type it is cleared
     * and locked.
     */
    private void setProductGroupEnable() {
        String allocMold = this.getModel().getDataEntity().getString("allocmold");
        if ("C".equals(allocMold)) {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"productgroup"});
        } else {
            this.getModel().setValue("productgroup", (Object) null);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"productgroup"});
        }

    }

    /**
     * Project, tracking and lot fields are locked only for allocation type B and enabled for A, C
     * or an empty type.
     */
    private void setAllocDimEnable() {
        String allocMold = this.getModel().getDataEntity().getString("allocmold");
        this.getView().setEnable(Boolean.valueOf(!"B".equals(allocMold)),
                new String[]{"projectnumber", "tracknumber", "lot"});
    }

    private void setCostObjAndCosCenterIsNull() {
        this.getModel().setValue("costcenter", null);
        this.getModel().setValue("costobject", null);
    }

    /**
     * Also called from the costcenter branch of propertyChanged.
     */
    public void setCostObjectValueIsNull() {
        this.getModel().setValue("costobject", (Object) null);
    }

    /**
     * Multi-factory is read from the bill's cost account, and the manufacturing org becomes
     * required, enabled and visible together, or none of them.
     */
    public void setManuOrg() {
        long costId = this.getModel().getDataEntity().getLong("costaccount.id");
        boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costId);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("manuorg");
        basedataEdit.setMustInput(enableMulFactory);
        this.getView().setEnable(Boolean.valueOf(enableMulFactory), new String[]{"manuorg"});
        this.getView().setVisible(enableMulFactory, new String[]{"manuorg"});
    }

    /**
     * The cost object and its name are shown only for type C and hidden for A and B. An empty or
     * unknown type leaves visibility unchanged.
     */
    private void setCostObjectIsShow() {
        String allocMold = this.getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            return;
        }

        switch (allocMold) {
            case "A":
                this.getView().setVisible(false, new String[]{"costobject"});
                this.getView().setVisible(false, new String[]{"costobjectname"});
                break;
            case "B":
                this.getView().setVisible(false, new String[]{"costobject"});
                this.getView().setVisible(false, new String[]{"costobjectname"});
                break;
            case "C":
                this.getView().setVisible(true, new String[]{"costobject"});
                this.getView().setVisible(true, new String[]{"costobjectname"});
        }
    }

    /**
     * Reads the org's system control record for this cost account and copies its current period
     * into the bill. Nothing is done when the org or cost account is missing or no record matches;
     * with several matches the first row wins.
     */
    private void setPeriod() {
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final DynamicObject org = dataEntity.getDynamicObject("org");
        final DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (org == null || costaccount == null) {
            return;
        }
        final Long orgId = org.getLong("id");
        final Long costaccountId = costaccount.getLong("id");
        final QFilter orgQF = new QFilter("org", "=", (Object) orgId);
        final QFilter costaccountQF = new QFilter("entry.costaccount", "=", (Object) costaccountId);
        final DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costaccountQF});
        if (res != null && res.size() > 0) {
            Long currentPeriod = ((DynamicObject) res.get(0)).getLong("currentperiod");
            this.getModel().setValue("period", currentPeriod);
        }
    }

    private void setCostAccount(final long orgId) {
        final DynamicObjectCollection costaccounts = this.getCostaccount(orgId);
        // The size checks allow exactly one match; with zero or several accounts the field is left
        // for the user to choose.
        if (costaccounts != null && costaccounts.size() != 0 && costaccounts.size() <= 1) {
            DynamicObject costaccount = (DynamicObject) costaccounts.get(0);
            this.getModel().setValue("costaccount", (Object) costaccount.getLong("id"));
        }
    }

    /**
     * Returns only the org's accounts that have standard cost enabled, ordered by that flag and
     * then by number.
     */
    private DynamicObjectCollection getCostaccount(Long orgId) {
        QFilter accountOrgQF = new QFilter("calorg", "=", orgId);
        QFilter enableStdtQF = new QFilter("enablestandardcost", "=", true);
        String orderby = "enablestandardcost DESC, number ASC";
        return QueryServiceHelper.query("cal_bd_costaccount", "id, name", new QFilter[]{accountOrgQF, enableStdtQF}, orderby);
    }

    /**
     * The currency comes from the cost account's calculation policy, looked up by the account id.
     */
    private void setCurrency() {
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency", new QFilter[]{
                new QFilter("id", "=", costAccount.get("id"))});
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
    }

    /**
     * Handles the trace-up, new, copy and save operations; other operation keys pass through
     * unchanged.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        switch (operateKey) {
            case "searchup":
                this.searchUpOriginalBill();
                break;
            case "new":
                // Recording the operate param makes setBillEnable, and any later bind, treat this
                // bill as editable.
                fsp.setCustomParam("operate", "new");
                this.setBillEnable();
                break;
            case "copy":
                fsp.setCustomParam("operate", "copy");
                this.setBillEnable();
                break;
            case "save": // 保存
                // All three save checks run even after one cancels, so a single save can raise
                // several tips.
                boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(this.getModel().getDataEntity()
                        .getLong("costaccount.id"));
                if (enableMulFactory) {
                    long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
                    if (StringUtils.isBlank(manuorgId) || (manuorgId == 0L)) {
                        e.setCancel(true);
                        this.getView().showTipNotification(
                                ResManager.loadKDString("多工厂已启用，请录入生产组织。", "MfgfeeBillEditPlugin_5",
                                        "macc-cad-formplugin", new Object[0]));
                    }
                }
                this.checkOutSourceValue(e);
                this.checkBookDate(e);
        }
    }

    /**
     * Compares the year-month of the book date with that of the cost account's current period end.
     * A date in another month cancels the save, while any day within the same month passes.
     * Nothing is checked when there is no cost account, no period end date or no book date.
     */
    private void checkBookDate(BeforeDoOperationEventArgs e) {
        long costAccount = this.getModel().getDataEntity().getLong("costaccount.id");
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            Date periodEndDate = PeriodHelper.getCurrentPeriodenddate(costAccount);
            Date bookDate = this.getModel().getDataEntity().getDate("bookdate");
            if (periodEndDate != null && bookDate != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                String currentDataString = sdf.format(periodEndDate);
                String bookDataString = sdf.format(bookDate);
                if (!currentDataString.equals(bookDataString)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("记账日期范围需在当前期间之内。", "MfgfeeBillEditPlugin_6", "macc-cad-formplugin", new Object[0]));
                }

            }
        }
    }

    /**
     * Only in the aca app: an outsourced cost object needs an outsourcing type, otherwise the save
     * is cancelled. A blank value, such as the one setOutSourceType writes, counts as empty.
     */
    private void checkOutSourceValue(BeforeDoOperationEventArgs e) {
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("aca".equals(appId)) {
            long costObject = this.getModel().getDataEntity().getLong("costobject.id");
            if (!CadEmptyUtils.isEmpty(costObject)) {
                QFilter filter = new QFilter("id", "=", costObject);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costobject", "isoutsource", filter.toArray());
                if (dynamicObject != null && dynamicObject.getBoolean("isoutsource")) {
                    String outSourceType = this.getModel().getDataEntity().getString("outsourcetype");
                    if (CadEmptyUtils.isEmpty(outSourceType)) {
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("委外成本类型不能为空。", "MfgfeeBillEditPlugin_7", "macc-cad-formplugin", new Object[0]));
                    }
                }
            }
        }

    }

    /**
     * Opens the source documents in new main tabs. IDs are grouped by srcbilltype: an empty or
     * VOUCHER type goes to gl_voucher, AP_FI to ap_finapbill, AP_BUS to ap_busbill, and any other
     * type is used directly as the form id. Each stored id may hold several keys joined by "@".
     * For example "11@12" adds link ids 11 and 12. A non-numeric part makes Long.parseLong throw.
     */
    private void searchUpOriginalBill() {
        String srcBill = this.getModel().getDataEntity().getString("srcbillid");
        // The presence check uses the model's srcbillid, but the ids themselves are read again
        // from the saved row, so unsaved edits are not traced.
        if (CadEmptyUtils.isEmpty(srcBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("该制造费用归集没有来源单据。", "MfgfeeBillEditPlugin_11", "macc-cad-formplugin", new Object[0]));
            return;
        }
        QFilter idFilter = new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_mfgfeebill", "srcbilltype,srcbillid", new QFilter[]{idFilter});
        Set<String> voucherIds = new HashSet();
        Set<String> apFiIds = new HashSet();
        Set<String> apBusIds = new HashSet();
        Map<String, Set<String>> billTypeIdsMap = new HashMap(16);

        for (DynamicObject dynamicObject : dynamicObjects) {
            String billId = dynamicObject.getString("srcbillid");
            String billType = dynamicObject.getString("srcbilltype");
            if (billId != null && !"".equals(billId)) {
                if (billType != null && !"".equals(billType) && !billType.equals("VOUCHER")) {
                    if (billType.equals("AP_FI")) {
                        apFiIds.add(billId);
                    } else if (billType.equals("AP_BUS")) {
                        apBusIds.add(billId);
                    } else {
                        billTypeIdsMap.computeIfAbsent(billType, (s) -> {
                            return new HashSet(16);
                        }).add(billId);
                    }
                } else {
                    voucherIds.add(billId);
                }
            }
        }

        // Reached only if the saved row holds no non-empty srcbillid.
        if (voucherIds.isEmpty() && apFiIds.isEmpty() && apBusIds.isEmpty() && CadEmptyUtils.isEmpty(billTypeIdsMap)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选择的记录没有来源单据号。", "MfgfeeBillEditPlugin_12", "macc-cad-formplugin", new Object[0]));
            return;
        }

        if (!voucherIds.isEmpty()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            for (String srcBillId : voucherIds) {
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    showParameter.addLinkQueryPkId(Long.parseLong(pkid));
                }
            }

            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");
            this.getView().showForm(showParameter);
        }

        if (!apFiIds.isEmpty()) {
            ListShowParameter apFiShowParameter = new ListShowParameter();
            apFiShowParameter.setBillFormId("ap_finapbill");
            apFiShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            apFiShowParameter.setShowFilter(false);
            apFiShowParameter.setShowQuickFilter(false);
            for (String srcBillId : apFiIds) {
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    apFiShowParameter.addLinkQueryPkId(Long.parseLong(pkid));
                }
            }

            this.getView().showForm(apFiShowParameter);
        }

        if (!apBusIds.isEmpty()) {
            ListShowParameter apBusShowParameter = new ListShowParameter();
            apBusShowParameter.setBillFormId("ap_busbill");
            apBusShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            apBusShowParameter.setShowFilter(false);
            apBusShowParameter.setShowQuickFilter(false);
            for (String srcBillId : apBusIds) {
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    apBusShowParameter.addLinkQueryPkId(Long.parseLong(pkid));
                }
            }

            this.getView().showForm(apBusShowParameter);
        }

        if (!CadEmptyUtils.isEmpty(billTypeIdsMap)) {
            // Each remaining source type opens its own list tab, filtered to that type's ids.
            for (Map.Entry<String, Set<String>> billTypeEntry : billTypeIdsMap.entrySet()) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(billTypeEntry.getKey());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                for (String srcBillId : billTypeEntry.getValue()) {
                    String[] pkIdArr = srcBillId.split("@");
                    for (String pkId : pkIdArr) {
                        showParameter.addLinkQueryPkId(Long.parseLong(pkId));
                    }
                }

                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Only a Yes on the "delete" callback id triggers unaudit; other answers and callback ids do
     * nothing here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "delete":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.unaudit();
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm", "true");
                }
        }
    }

    /**
     * Runs the unaudit operation on the sca_mfgfeebill entity for the current id. On success it
     * writes billstatus "A", refreshes the view and shows a success tip. On failure it shows the
     * operation result.
     */
    private void unaudit() {
        Long billId = (Long) this.getModel().getValue("id");
        OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "sca_mfgfeebill",
                new Object[]{billId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getModel().setValue("billstatus", "A");
            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。", "MfgfeeBillEditPlugin_13", "macc-cad-formplugin", new Object[0]));
        } else {
            this.getView().showOperationResult(operationResult);
        }

    }

    /**
     * Builds the cost center filter on orgduty.number for the current allocation type. A excludes
     * "4" and "5", B requires "5" and C requires "4". An empty type shows a tip and, like an
     * unknown type, returns a "-1" filter.
     */
    private QFilter getAllocMoldQF() {
        String allocMold = this.getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择分配类型。", "MfgfeeBillEditPlugin_14", "macc-cad-formplugin", new Object[0]));
            return new QFilter("orgduty.number", "=", "-1");
        } else {
            switch (allocMold) {
                case "A":
                    return new QFilter("orgduty.number", "not in", new String[]{"4", "5"});
                case "B":
                    return new QFilter("orgduty.number", "=", "5");
                case "C":
                    return new QFilter("orgduty.number", "=", "4");
                default:
                    return new QFilter("orgduty.number", "=", "-1");
            }
        }
    }

    /**
     * The cost center is optional for type A and required for B and C. An empty or unknown type
     * leaves the setting unchanged.
     */
    private void setMustInputCostCenter() {
        String allocMold = this.getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            return;
        }

        BasedataEdit costCenterBD = this.getControl("costcenter");
        switch (allocMold) {
            case "A":
                costCenterBD.setMustInput(false);
                break;
            case "B":
            case "C":
                costCenterBD.setMustInput(true);
        }

    }

    /**
     * The product group is kept only for type C and cleared for every other type, including an
     * empty one.
     */
    private void cleanInputByAllocMold() {
        String allocMold = (String) this.getModel().getValue("allocmold");
        if (!"C".equals(allocMold)) {
            this.getModel().setValue("productgroup", null);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    /**
     * Each imported row is stamped with source type IMP and the current app number before import,
     * like the NEW stamp set for bills created in the form.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("sourcetype", "IMP");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(getView()));
    }

    /**
     * Runs before binding, so in the sca app the product group is hidden before the data appears;
     * initEcaApp hides it for eca after binding.
     */
    @Override
    public void beforeBindData(EventObject e) {
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("sca".equals(appId)) {
            this.getView().setVisible(false, "productgroup");
        }
    }
}
