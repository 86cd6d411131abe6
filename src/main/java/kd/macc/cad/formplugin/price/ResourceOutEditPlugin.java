/*
 * Drives the edit form of a resource outsourcing price bill. It narrows each lookup list from the
 * current cost type, element, production organisation and pricing basis, and it resets dependent
 * fields when element, subelement, pricing basis, cost type, production organisation or route
 * change. It also removes empty fee rows before save or submit. All state is the form's data
 * model: handlers read the values there when they run and write results back. On open,
 * afterCreateNewData sets defaults for new bills, beforeBindData sets price-rule and supplier-info
 * behaviour, and afterBindData applies the CostType parameter, enable states and visibility, then
 * clears the dirty flag.
 */
package kd.macc.cad.formplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;

/**
 * 资源外协单据编辑插件
 */
public class ResourceOutEditPlugin extends AbstractBillPlugIn {

    /**
     * Key of the additional-fee entry grid. It is read by the attached-subelement lookup filter,
     * emptied whenever the pricing basis changes, and pruned of zero-value rows by cleanBlankRows.
     */
    public static final String ENTITY_ENTRY = "entryentity";
    // 计价基础：资源工时、物料、批次
    private static final String CALCBASIS_RESOURCE = "001";
    /**
     * Material and batch bases are always handled together: both hide qty, show amount and
     * attaamt, use the Quantity unit group and default the unit to id 11.
     */
    private static final String CALCBASIS_MATERIAL = "002";
    private static final String CALCBASIS_BATCH = "003";
    // 费用要素类型 003
    private static final String E003 = "003";
    // 外协加工费 004
    private static final String E004 = "004";
    // 物料外协 005
    private static final String E005 = "005";

    /**
     * Each listener runs when the user opens that lookup, not at registration. Filters are
     * therefore built from the model values at the moment of opening.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Restricts the element lookup to elements whose type is 004 or 005.
        BasedataEdit elementCtrl = (BasedataEdit) this.getControl("element");
        elementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter fParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 获取已有【费用要素】列表过滤条件
            ListFilterParameter filterParameter = fParameter.getListFilterParameter();
            // 已有过滤条件
            List<QFilter> qList = filterParameter.getQFilters();
            Set<String> type = new HashSet<>();
            type.add("004");
            type.add("005");
            // Adding to the list returned by getQFilters keeps the lookup's existing filters. The
            // subelement listeners instead call setFilter, which sets their type or id filter
            // directly.
            qList.add(new QFilter("type", "in", type));
        });

        // 费用子要素
        BasedataEdit subElementCtrl = (BasedataEdit) this.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 费用要素主实体
            DynamicObject element = (DynamicObject) this.getModel().getValue("element", beforeF7SelectEvent.getRow());
            // With no element on the row, subelements are limited by type 004 or 005. Otherwise
            // they are limited to the ids linked to that element under the cost type's element
            // type.
            if (element == null) {
                Set<String> type = new HashSet<>();
                type.add("004");
                type.add("005");
                showParameter.getListFilterParameter().setFilter(new QFilter("type", "in", type));
                return;
            }

            // getSubElement returns an empty set when there is no cost type, the cost type is not
            // found, or no detail rows match, and the id filter is then built from that empty set.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getSubElement(element.getLong("id"))));
        });

        // 附加费用子要素
        BasedataEdit attaSubElementCtrl = (BasedataEdit) this.getControl("attasubelement");
        attaSubElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Attached subelements are limited to type 003. Ids already chosen on any entry row,
            // including the row being edited, are excluded so the same fee is not entered twice.
            Set<String> type = new HashSet<>();
            type.add("003");
            showParameter.getListFilterParameter().setFilter(new QFilter("type", "in", type));

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_ENTRY);
            Set<Long> attaSubelemenIds = entryEntity.stream().map(s -> s.getLong("attasubelement.id")).collect(Collectors.toSet());
            // The not-in filter is added only when at least one id was collected, so an empty grid
            // keeps just the type filter.
            if(!attaSubelemenIds.isEmpty()){
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", attaSubelemenIds));
            }
        });

        // 物料
        BasedataEdit materialEdit = (BasedataEdit) this.getControl("material");
        materialEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // getMatFilter queries the cost type again on every open, so it reflects the cost type
            // currently saved in the data entity.
            qFilters.add(this.getMatFilter());
        });

        // 计价单位
        BasedataEdit resourceunitEdit = (BasedataEdit) this.getControl("resourceunit");
        resourceunitEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // The unit group follows the pricing basis: "001" gives group Time, and anything else
            // gives group Quantity, including an empty basis.
            String calcbasis = (String) this.getModel().getValue("calcbasis");

            if (CALCBASIS_RESOURCE.equals(calcbasis)) {
                qFilters.add(new QFilter("group.number", "=", "Time"));
            } else {
                qFilters.add(new QFilter("group.number", "=", "Quantity"));
            }
        });

        // 生产组织
        BasedataEdit manuorgEdit = (BasedataEdit) this.getControl("manuorg");
        manuorgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // 过滤条件
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

            // 获取成本类型
            DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
            // The allowed organisations are derived from the cost type's create org and id.
            // Without a cost type, the lookup is cancelled and a tip is shown instead.
            if (costType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“成本类型”", "ResourceOutEditPlugin_3", "macc-cad-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // 创建组织、成本类型对应的生产组织
            List<Long> ids = PriceHelper.getProdOrg(costType.getLong("createorg.id"), costType.getLong("id"),
                    this.getView().getFormShowParameter().getAppId());
            // ids comes from PriceHelper.getProdOrg for the create org, the cost type and this
            // form's app id.
            qFilters.add(new QFilter("id", "in", ids));
        });

        // 路线(不是单据中的路线是从路线序时簿中取得供选择)
        BasedataEdit routeEdit = (BasedataEdit) this.getControl("route");
        // The route source entity comes from srcroute. The organisation filter is built in one of
        // four ways, depending on whether a production org is set and whether the source is
        // cad_router.
        routeEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // 过滤条件
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

            // 获取成本类型
            DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
            if (costType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“成本类型”", "ResourceOutEditPlugin_3", "macc-cad-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // Example: with no manuorg and srcroute "cad_router", only the cost type's create org
            // is passed to the org-control helper, while any other source passes every org from
            // getProdOrg. With a manuorg set, cad_router filters the route's own manuorg field
            // directly, and other sources pass that single org to the helper.
            Object manuOrg = this.getModel().getValue("manuorg");
            String srcRoute = (String) this.getModel().getValue("srcroute");
            if (manuOrg == null) {
                if("cad_router".equals(srcRoute)){
                    long createOrg = costType.getLong("createorg.id");
                    QFilter orgCtrlQfilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(Collections.singletonList(createOrg), srcRoute);
                    qFilters.add(orgCtrlQfilter);
                }else{
                    // 获取创建组织及成本类型对应的生产组织
                    List<Long> ids = PriceHelper.getProdOrg(costType.getLong("createorg.id"), costType.getLong("id"),
                            this.getView().getFormShowParameter().getAppId());
                    QFilter orgCtrlQfilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(ids, srcRoute);
                    qFilters.add(orgCtrlQfilter);
                }
            } else {
                if("cad_router".equals(srcRoute)){
                    QFilter orgFilter = new QFilter("manuorg", "=", ((DynamicObject) manuOrg).getLong("id"));
                    qFilters.add(orgFilter);
                }else{
                    QFilter orgCtrlQfilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(Collections.singletonList(((DynamicObject) manuOrg).getLong("id")), srcRoute);
                    qFilters.add(orgCtrlQfilter);
                }
            }

            // Whatever the organisation branch, a route must have status C, be enabled, have
            // process type A or B, and contain a process entry with machining type 1002 or 1003.
            qFilters.add(new QFilter("status", "=", "C"));
            qFilters.add(new QFilter("enable", "=", true));
            // 整个路线或者子路线
            qFilters.add(new QFilter("processtype", "in", new String[]{"A", "B"}));
            // 工序类型为单工序或外协工序
            qFilters.add(new QFilter("processentry.machiningtype", "in", new String[]{"1002", "1003"}));
        });
    }

    /**
     * For a loaded bill that has a cost type but no srcroute, fills srcroute from the cost type.
     * Bills without a cost type are left as loaded.
     */
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);

        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return;
        }
        String srcRoute = (String) this.getModel().getValue("srcroute");
        if(CadEmptyUtils.isEmpty(srcRoute)){
            // The returned entity name is what the route lookup uses as its source.
            srcRoute = PriceHelper.getPriceRouteEntity(costType.getLong("id"));
            this.getModel().setValue("srcroute", srcRoute);
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Upper-casing the key makes the "COPY" match independent of case.
        String key = evt.getOperationKey().toUpperCase();
        switch (key) {
            case "COPY":
                DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
                // A bill without a price rule is copied without the check. Otherwise
                // PriceCommon.copyCheck is handed the view, the click event and the rule id.
                if (priceRule == null) {
                    return;
                }
                PriceCommon.copyCheck(this.getView(), evt, priceRule.getLong("id"));
                break;
            default:
        }
    }

    /**
     * 计价基础
     * 取值范围根据费用子要素类型设置
     */
    private void setCalcBasis() {
        // Reads the subelement type, using an empty string when there is no subelement, and hands
        // it to setCalcBasis(String), which decides enablement, options and default.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }
        // 计价基础下拉框
        this.setCalcBasis(type);
    }

    /**
     * 计价单位默认值设置
     * 1如果【计价基础】等于【资源工时】，则计价单位默认【小时】
     * 2【计价基础】等于【物料】或【批次】，则计价单位默认为【件】
     * 3【计价基础】为空，则计价单位为空
     */
    private void setResourceUnitValue() {
        IDataModel model = this.getModel();
        String calcbasis = this.getCalcbasis();
        // Units are written as raw basedata ids: 10 for basis 001 and 11 for 002 or 003. Any other
        // basis, including null, clears the unit.
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            model.setValue("resourceunit", 10L);
        } else if (CALCBASIS_MATERIAL.equals(calcbasis) ||
                CALCBASIS_BATCH.equals(calcbasis)) {
            model.setValue("resourceunit", 11L);
        } else {
            model.setValue("resourceunit", null);
        }
    }

    /**
     * 设置数量，金额字段显示隐藏
     * 1.【计价基础】等于【资源工时】，则显示【数量】，隐藏【金额】；费用子要素为外协加工费或物料外协时显示【附加费用数量】隐藏【附加费用金额】
     * 2.【计价基础】等于【物料】或者【批次】，则隐藏【数量】，显示【金额】【附加费用金额】隐藏【附加费用数量】
     * 3.【计价基础】为其他，则隐藏【数量】【金额】
     */
    private void setValueVisible() {
        // Besides toggling visibility, this clears the value that becomes hidden. Basis 001 clears
        // amount, 002 or 003 clears qty, and with no basis both stay as they are but are hidden.
        IDataModel model = getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String calcbasis = dataEntity.getString("calcbasis");
        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }
        // 数量
        boolean showQty = false;
        // 金额
        boolean showAmount = false;
        // 附加费用数量
        boolean showAttaAmount = false;
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            showQty = true;
            model.setValue("amount", null);
            // Example: with basis 001 and subelement type 004, qty and attaqty are shown and
            // amount and attaamt hidden. With basis 002, amount and attaamt are shown and qty and
            // attaqty hidden.
            if (E004.equals(type) || E005.equals(type)) {
                showAttaAmount = true;
            }
        } else if (CALCBASIS_MATERIAL.equals(calcbasis) ||
                CALCBASIS_BATCH.equals(calcbasis)) {
            showAmount = true;
            model.setValue("qty", null);
        }
        view.setVisible(showQty, new String[]{"qty"});
        view.setVisible(showAmount, new String[]{"amount"});

        // 附加费用数量 和 附加费用金额 是二选一的
        // 附加费用数量对应showAttaAmount为真的情况， 附加费用金额对应的是关系showAttaAmount为假的情况
        view.setVisible(showAttaAmount, new String[]{"attaqty"});
        // attaqty and attaamt always get opposite visibility, so exactly one of them is visible
        // for any basis.
        view.setVisible(!showAttaAmount, new String[]{"attaamt"});
    }

    /**
     * 设置【附加信息】分录显隐
     * 1.【费用子要素>类型】等于【外协加工费】或【物料外协】，则显示
     * 2.【费用子要素>类型】等于其它，则隐藏
     */
    private void setEntryEntityVisible() {
        String subEleType = this.getSubEleType();
        if (!E004.equals(subEleType) && !E005.equals(subEleType)) {
            this.getView().setVisible(false, new String[]{"attaitem"});
        } else {
            this.getView().setVisible(true, new String[]{"attaitem"});
        }
    }

    /**
     * 设置分录默认值
     * 清空所有分录行
     */
    private void setEntryEntityDefValue() {
        // Deletes every row of the fee entry when there are any. Called on each pricing-basis
        // change so rows entered under the previous basis do not remain.
        IDataModel model = getModel();
        if (model.getEntryRowCount(ENTITY_ENTRY) > 0) {
            model.deleteEntryData(ENTITY_ENTRY);
        }
    }

    /**
     * For subelement types other than 004 and 005, the basis is disabled and cleared, and the
     * combo items are left untouched.
     */
    private void setCalcBasis(String type) {
        if (!E004.equals(type) && !E005.equals(type)) {
            this.getView().setEnable(false, new String[]{"calcbasis"});
            this.getModel().setValue("calcbasis", null);
            return;
        }

        this.getView().setEnable(true, new String[]{"calcbasis"});
        ComboEdit control = (ComboEdit) this.getControl("calcbasis");
        List<ComboItem> comboItemList = new ArrayList<>();
        if (E004.equals(type) || E005.equals(type)) {
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("资源工时", "ResourceOutEditPlugin_0", "macc-cad-formplugin")), CALCBASIS_RESOURCE));
        }
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("物料", "ResourceOutEditPlugin_1", "macc-cad-formplugin")), CALCBASIS_MATERIAL));
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("批次", "ResourceOutEditPlugin_2", "macc-cad-formplugin")), CALCBASIS_BATCH));
        // The items are replaced before the default is written, so the default value is one of the
        // options just listed.
        control.setComboItems(comboItemList);

        // 设置默认值
        setCalcBasisDefValue(type);
    }

    /**
     * Defaults by subelement type: 004 gives resource hours (001) and 005 gives material (002).
     */
    private void setCalcBasisDefValue(String type) {
        if (E004.equals(type)) {
            // 资源工时
            this.getModel().setValue("calcbasis", CALCBASIS_RESOURCE);
        } else if (E005.equals(type)) {
            // 物料
            this.getModel().setValue("calcbasis", CALCBASIS_MATERIAL);
        } else {
            this.getModel().setValue("calcbasis", null);
        }
    }

    /**
     * 清除【费用子要素】
     */
    private void cleanSubele() {
        // Clears the subelement only when the element is now empty. A non-empty element keeps
        // whatever setDefaultSubElement left there.
        DynamicObject ele = (DynamicObject) this.getModel().getValue("element");
        if (ele == null) {
            this.getModel().setValue("subelement", null);
        }
    }

    /**
     * Only the first change entry is read. Its row's attached subelement is looked up in
     * cad_elementdetail, and the matching element is written to attaelement on the same row.
     */
    private void setAttaElement(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            DynamicObject row = (DynamicObject) changeData.getDataEntity();
            DynamicObject attasubelement = row.getDynamicObject("attasubelement");

            if (attasubelement == null) {
                return;
            }

            // cad_elementdetail 费用要素构成组，子要素和费用要素 attasubelement
            QFilter subeleIdFilter = new QFilter("subelement", "=", attasubelement.getLong("id"));
            // queryOne yields a single record, so if the subelement belongs to several elements
            // only one of them is used.
            DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id", new QFilter[]{subeleIdFilter});
            if (elementDetail != null) {
                int seq = row.getInt("seq");
                // seq is 1-based while setValue takes a 0-based row index. For example, seq 3
                // writes row index 2.
                int rowIndex = seq - 1;
                this.getModel().setValue("attaelement", elementDetail.getLong("element.id"), rowIndex);
            }
        }
    }

    /**
     * 字段值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // The first change entry's old value is read up front and used only by the manuorg and
        // route cases.
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        switch (name) {
            case "element":
                // When the element is cleared, setDefaultSubElement returns at once and
                // cleanSubele then clears the subelement. When it is set, a default subelement may
                // be chosen and is kept.
                this.setDefaultSubElement(e);
                // 清除【费用子要素】
                this.cleanSubele();
                break;
            case "subelement":
                // setElement writes the element taken from the subelement's detail record before
                // the pricing basis is rebuilt from the subelement type.
                this.setElement(e);
                // 设置计价基础
                this.setCalcBasis();
                break;
            // The unit value is written before the unit's enable state is set. Visibility is then
            // recomputed, and finally all fee rows are removed.
            case "calcbasis":
                // 设置【计价单位】
                this.setResourceUnitValue();
                // 【计价单位】录入控制(如果【计价基础】等于【资源工时】，则启用录入，否则禁用录入。)
                this.setResourceUnitEnable();
                // 数量和金额字段显示隐藏
                this.setValueVisible();
                // 删除所有分录行
                this.setEntryEntityDefValue();
                break;
            case "attasubelement":
                // 带出【附加费用要素】
                this.setAttaElement(e);
                break;
            // There is no break here: a material change runs Util.ctrlVerAndAuxpty and then falls
            // through into the effect-date handling shared with resource, costtype and auxpty.
            case "material":
                // 物料更改带出版本和辅助属性
                Util.ctrlVerAndAuxpty(this.getView());
            case "resource":
            case "costtype":
            case "auxpty":
                effectDateEnable();
                // Of the four fields that reach this point, only a cost type change rebinds the
                // currency.
                if ("costtype".equals(name)) {
                    this.bindCurrency();
                }
                break;
            case "priceeffectdate":
                // effectdate is kept equal to priceeffectdate on every change of the latter.
                this.getModel().setValue("effectdate", this.getModel().getDataEntity().getDate("priceeffectdate"));
                break;
            case "manuorg":
                // 当修改了生产组织，而路线有值时,就要清空路线值
                Object route = this.getModel().getValue("route");
                // The condition holds whenever route has a value, whatever oldValue is. Any
                // manuorg change therefore clears the route together with its process and
                // operation fields.
                if ((oldValue != null && route != null) || (oldValue == null && route != null)) {
                    this.getModel().setValue("route", null);
                    cleaRouteInfo();
                }
                break;
            case "route":
                // Dependent operation fields are cleared only when a route replaces an earlier
                // one. A first selection leaves them as they are.
                if (oldValue != null) {
                    cleaRouteInfo();
                }
                break;
            default:
        }
    }

    /**
     * Text fields are reset to empty strings, and basedata fields (operation, workstation) to
     * null.
     */
    private void cleaRouteInfo() {
        this.getModel().setValue("processseq", "");
        this.getModel().setValue("operationno", "");
        this.getModel().setValue("operation", null);
        this.getModel().setValue("operationdesc", "");
        this.getModel().setValue("workstation", null);
    }

    private void setRouteInfo() {

        Object route = this.getModel().getValue("route");
        String processSeq = (String) this.getModel().getValue("processseq");
        String operationNo = (String) this.getModel().getValue("operationno");
        if (route == null || CadEmptyUtils.isEmpty(processSeq) || CadEmptyUtils.isEmpty(operationNo)) {
            return;
        }

        DynamicObject routeObject;
        String srcRoute = (String) this.getModel().getValue("srcroute");
        Long routeId = ((DynamicObject) route).getLong("id");
        QFilter filter = new QFilter("id", "=", routeId);
        filter.and(new QFilter("processentry.parent", "=", processSeq));
        routeObject = QueryServiceHelper.queryOne(srcRoute, "processentry.operation operation,processentry.operationdesc operationdesc,processentry.workstation workstation", new QFilter[]{filter});
        if (routeObject == null) {
            return;
        }
        this.getModel().setValue("operation", routeObject.getLong("operation"));
        this.getModel().setValue("operationdesc", routeObject.getString("operationdesc"));
        this.getModel().setValue("workstation", routeObject.getLong("workstation"));
        this.getView().updateView();
    }

    /**
     * 新建单据数据包后执行
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Order on a new bill: datasrc is set to manual, then the price rule is set to the
        // manual-entry rule, then srcroute is set if a CostType parameter was passed.
        super.afterCreateNewData(e);
        // 初始化数据来源
        this.initDataSrc();
        // 设置计价规则默认为手工输入
        getModel().setValue("pricerule", PriceRuleConstants.OUTRES_MANUALLY_ID);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object costType = fsp.getCustomParam("CostType");
        if (costType != null) {
            // 路线单据类型
            String srcRoute = PriceHelper.getPriceRouteEntity(Long.parseLong(costType.toString()));
            this.getModel().setValue("srcroute", srcRoute);
        }
    }

    /**
     * 单据数据绑定完成后执行
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When opened with a CostType parameter, the cost type is written and locked, and its
        // currency is copied into the bill.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object costType = fsp.getCustomParam("CostType");
        if (costType != null) {
            getModel().setValue("costtype", costType);
            // 绑定成本类型后，成本类型字段不可用
            getView().setEnable(false, new String[]{"costtype"});
            bindCurrency();
        }

        // For a cost type that PriceCommon.isCalcCostType accepts, the toolbar buttons for new,
        // delete, save, modify, submit, audit, submit-and-new and more are hidden.
        if (costType != null && PriceCommon.isCalcCostType((String) costType)) {
            // 隐藏按钮：新增、删除、保存、修改、提交、审核、提交并新增、更多
            getView().setVisible(false, new String[]{"bar_new", "bar_del", "bar_save", "bar_modify",
                    "bar_submit", "bar_audit", "bar_submitandnew", "bar_more"});
        }
        // 设置字段可用性
        this.setValueEnable();
        // Enable states and visibility are derived here from the bound values. In this class the
        // change handlers set them only when a field is edited.
        this.setValueVisible();

        // Marking the data unchanged after the setValue calls above keeps the values written
        // during binding from counting as user edits.
        this.getModel().setDataChanged(false);
        PriceHelper.setVisibleField(this.getModel().getDataEntity().getLong("costtype.id"), this.getView());

    }

    /**
     * 初始化数据来源
     */
    private void initDataSrc() {
        this.getModel().setValue("datasrc", "manual");

    }

    /**
     * 操作前 删除空行
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // Only save and submit prune blank fee rows before proceeding. Other operations pass
        // through unchanged.
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                // 删除空白行
                this.cleanBlankRows();
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                // After save or submit, the view is refreshed so it shows the pruned grid and the
                // stored values.
                this.getView().updateView();
                break;
            default:
        }

    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // A new bill always locks the price rule and hides supplier info. An existing bill shows
        // supplier info only when its rule is not the manual-entry rule.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 根据计价规则设置供应商基本信息是否显示
        // 新加单据，则计价规则不可改，供应商基本信息页签不显示
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(false, new String[]{"pricerule"});
            this.getView().setVisible(false, new String[]{"supplierinfo"});
        } else {
            // 修改单据，如果计价规则不是手工输入则显示供应商基本信息
            long id = this.getModel().getDataEntity().getLong("pricerule.id");
            if (id == PriceRuleConstants.OUTRES_MANUALLY_ID) {
                this.getView().setVisible(false, new String[]{"supplierinfo"});
            } else {
                this.getView().setVisible(true, new String[]{"supplierinfo"});
            }
        }

        // 生效日期是否可改
        this.effectDateEnable();
    }

    /**
     * 删除分录中的空白行
     */
    private void cleanBlankRows() {
        // Indexes are only collected inside the loop and deleted in one call afterwards, so the
        // collection is not changed while it is being iterated.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_ENTRY);
        List<Integer> indexList = new ArrayList<>();
        for (DynamicObject entry : entryEntity) {
            BigDecimal attaQty = entry.getBigDecimal("attaqty");
            BigDecimal attaAmt = entry.getBigDecimal("attaamt");
            String calcbasis = (String) this.getModel().getValue("calcbasis");
            // A row is deleted when the pricing basis is resource hours and its attached quantity
            // is zero, or when the basis is material or batch and its attached amount is zero.
            // With no basis, every row is kept.
            // For example, with basis 002, a row with attaamt 0 is removed and a row with attaamt
            // 5 is kept.
            if (CALCBASIS_RESOURCE.equals(calcbasis) ? BigDecimal.ZERO.compareTo(attaQty) != 0
                    : ((!CALCBASIS_MATERIAL.equals(calcbasis) && !CALCBASIS_BATCH.equals(calcbasis))
                    || BigDecimal.ZERO.compareTo(attaAmt) != 0)) {
                continue;
            }
            // seq is 1-based, so seq − 1 gives the model's row index.
            indexList.add(entry.getInt("seq") - 1);
        }
        if (indexList.isEmpty()) {
            return;
        }

        int[] indexs = new int[indexList.size()];
        for (int i = 0; i < indexs.length; i++) {
            indexs[i] = indexList.get(i);
        }
        this.getModel().deleteEntryRows(ENTITY_ENTRY, indexs);
    }

    /**
     * 设置字段可用性
     */
    private void setValueEnable() {
        // The pricing basis is enabled from the subelement type, and the unit is enabled from the
        // pricing basis.
        this.setCalcbasisEnable();
        this.setResourceUnitEnable();
    }

    /**
     * Unlike setCalcBasis(String), this only toggles enablement. It neither clears the value nor
     * rebuilds the combo items, so the stored basis survives binding.
     */
    private void setCalcbasisEnable() {
        IFormView view = this.getView();
        String type = this.getSubEleType();
        if (!E004.equals(type) && !E005.equals(type)) {
            view.setEnable(false, new String[]{"calcbasis"});
        } else {
            view.setEnable(true, new String[]{"calcbasis"});
        }
    }

    /**
     * 计价基础='资源工时' enable=true, 反之=false
     */
    private void setResourceUnitEnable() {
        IFormView view = this.getView();
        String calcbasis = this.getCalcbasis();
        // The unit is editable only for resource hours. For the other bases, setResourceUnitValue
        // fixes it.
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            view.setEnable(true, new String[]{"resourceunit"});
        } else {
            view.setEnable(false, new String[]{"resourceunit"});
        }
    }

    /**
     * An empty string is returned when there is no subelement, so comparisons with 004 or 005 are
     * false rather than failing on null.
     */
    private String getSubEleType() {
        DynamicObject subelement = this.getModel().getDataEntity().getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }
        return type;
    }

    /**
     * Returns the stored basis code, which may be null or empty when no basis is set.
     */
    private String getCalcbasis() {
        return this.getModel().getDataEntity().getString("calcbasis");
    }

    /**
     * 绑定成本类型后，默认带出成本类型币别。
     */
    private void bindCurrency() {
        // Copies the cost type's currency id into the bill. Without a cost type, the currency is
        // left as it is.
        DynamicObject costType = (DynamicObject) getModel().getValue("costtype");
        if (costType == null) {
            return;
        }

        getModel().setValue("currency", costType.getLong("currency.id"));
    }

    /**
     * 根据所选的费用要素获取费用子要素
     *
     * @param e PropertyChangedArgs
     */
    private void setDefaultSubElement(final PropertyChangedArgs e) {
        // Picks a default subelement for the chosen element. It does nothing when the element is
        // empty.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject ele = dataEntity.getDynamicObject("element");
        if (ele == null) {
            return;
        }

        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        if (subelement != null) {
            String type = ele.getString("type");
            String subtype = subelement.getString("type");
            // An existing subelement whose type equals the element's type, ignoring case, is kept
            // and not replaced.
            if (type.equalsIgnoreCase(subtype)) {
                // 当前费用要素与子要素的类型一致，则不重新给费用子要素赋值默认值
                return;
            }
        }

        long elementId = ele.getLong("id");
        // 所选费用项目的费用要素大类
        QFilter qfElement = new QFilter("id", "=", elementId);
        // 该费用要素的费用要素大类
        DynamicObject dyElement = QueryServiceHelper.queryOne("cad_element", "elementtype.id", new QFilter[]{qfElement});
        // The element's own element type is used here, whereas getSubElement uses the cost type's
        // element type.
        long elementTypeId = dyElement.getLong("elementtype.id");

        // 相同费用要素大类对应的费用要素，获取他们的费用子要素
        qfElement = new QFilter("element", "=", elementId);
        QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
        DynamicObjectCollection dyElementRelation = QueryServiceHelper.query("cad_elementdetail",
                "subelement", new QFilter[]{qfElement, qfElementType});
        if (dyElementRelation == null) {
            return;
        }
        Set<Long> eleIds = new HashSet<>();
        for (DynamicObject subElement : dyElementRelation) {
            // Collects the subelement ids linked to this element under its element type, then
            // queries cad_subelement for one of them flagged defaultvalue.
            eleIds.add(subElement.getLong("subelement"));
        }
        // 默认值为true的费用子要素
        QFilter qfDefault = new QFilter("defaultvalue", "=", true);
        QFilter qfSubElement = new QFilter("id", "in", eleIds);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_subelement", "id",
                new QFilter[]{qfSubElement, qfDefault});
        // If no linked subelement is flagged default, the current subelement is left unchanged.
        if (dySubElement != null) {
            getView().getModel().setValue("subelement", dySubElement.getLong("id"));
        }
    }

    /**
     * 根据所选费用要素获取对应费用子要素
     *
     * @param elementId 费用要素id
     */
    private Set<Long> getSubElement(final long elementId) {
        // Returns the ids of the subelements linked to the element under the cost type's element
        // type, or an empty set when any lookup along the way yields nothing.
        Set<Long> subElementIds = new HashSet<>();
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return subElementIds;
        }
        Long costTypeId = costType.getLong("id");
        QFilter qfCostTypeId = new QFilter("id", "=", costTypeId);
        // 查出所选的成本类型的费用要素大类
        DynamicObject dyCostType = QueryServiceHelper.queryOne("cad_costtype", "elementtype.id", new QFilter[]{qfCostTypeId});
        if (dyCostType == null) {
            return subElementIds;
        }
        long elementTypeId = dyCostType.getLong("elementtype.id");
        QFilter qfElement = new QFilter("element", "=", elementId);
        QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
        // elementId费用要素下，满足elementTypeId类型的所有子要素
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id", new QFilter[]{qfElement, qfElementType});
        if (elementDetail.size() == 0) {
            return subElementIds;
        }
        for (DynamicObject ele : elementDetail) {
            subElementIds.add(ele.getLong("subelement.id"));
        }
        return subElementIds;
    }

    /**
     * 根据所选子费用要素获取对应费用要素
     *
     * @param e 事件
     */
    private void setElement(final PropertyChangedArgs e) {
        // Sets the element from the subelement's detail record. It does nothing when the
        // subelement is empty or has no detail record.
        DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("subelement");
        if (subEle == null) {
            return;
        }

        long subElementId = subEle.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
        if (dySubElement != null) {
            this.getView().getModel().setValue("element", dySubElement.getLong("element"));
        }
    }

    /**
     * 返回物料过滤条件（在过滤的时候要带上生产组织控制）
     */
    private QFilter getMatFilter() {
        //  成本类型的创建组织
        Long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
        // Builds the material filter from the cost type's create org. It resolves related
        // organisations through OrgUnitServiceHelper (from view type 10 to 04, including the org
        // itself) and then asks BaseDataServiceHelper for the bd_material filter over those orgs.
        QFilter costTypeFilter = new QFilter("id", "=", costTypeId);
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "createorg", new QFilter[]{costTypeFilter});
        if (costType == null) {
            // With no cost type record, or no related organisations, the filter is id = -1.
            return new QFilter("id", "=", -1);
        }

        Long orgId = costType.getLong("createorg");
        OrgRelationParam param = new OrgRelationParam();
        param.setFromViewType("10");
        param.setToViewType("04");
        param.setOrgId(orgId);
        param.setDirectViewType("toorg");
        param.setIncludeSelf(true);
        List<Long> manuOrgs = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        if (CadEmptyUtils.isEmpty(manuOrgs)) {
            return new QFilter("id", "=", -1);
        }

        return BaseDataServiceHelper.getBaseDataFilter("bd_material", manuOrgs, false);
    }

    /**
     * 生效日期是否可改
     */
    private void effectDateEnable() {
        // Delegates the effect-date enable rule to PriceHelper, passing this bill's entity name
        // cad_resourceout.
        PriceHelper.effectDateEnable(getView(), getModel(), "cad_resourceout");
    }
}
