/*
 * Edit-form logic for a material calculation dimension setting bill whose entry rows each hold a
 * material or a material group. The F7 pickers are narrowed: cost types to type 1 plus the cost
 * type control filter, materials and groups to those not already used in the entry, and groups
 * further to the chosen cost type's use organization and classification standard. Choosing a row's
 * material or group clears and disables the other one, and changing the standard clears every
 * row's group. beforeBindData restores the disabled state for existing bills, or copies the parent
 * page's cached cost type into new ones.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *
 * 物料计算维度设置单据编辑插件。
 *
 */
public class MatCalcDimenSettingEditPlugin extends AbstractBillPlugIn {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 过滤条件
        this.initFilter();
    }

    /**
     * 过滤
     */
    private void initFilter() {
        // 成本类型
        final BasedataEdit costType = (BasedataEdit)this.getControl("costtype");
        // These filters are appended to the picker's existing filter list; the control filter is
        // added only when CostTypeHelper returns one.
        costType.addBeforeF7SelectListener(evt -> {
            // 只显示 type 为 1 的成本类型
            final ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            final List<QFilter> filters = param.getListFilterParameter().getQFilters();
            filters.add(new QFilter("type","=","1"));

            final QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if(baseDataFilter != null) {
                filters.add(baseDataFilter);
            }
        });
        // 物料
        final BasedataEdit material = (BasedataEdit)this.getControl("material");
        material.addBeforeF7SelectListener(evt -> {
            final ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            final List<QFilter> filters = param.getListFilterParameter().getQFilters();

            // 排除分录中已选的物料
            final DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            // Ids of materials already chosen in any row, including the current one, are excluded
            // each time the picker opens; rows without a material are skipped, and an empty set
            // adds no filter.
            final Set<Long> ids = new HashSet<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                final DynamicObject obj = dynamicObject.getDynamicObject("material");
                if(obj != null) {
                    ids.add(obj.getLong("id"));
                }
            }
            if(ids.size() > 0) {
                filters.add(new QFilter("id","not in", ids));
            }
        });
        // 物料分组
        final BasedataEdit materialGroup = (BasedataEdit) this.getControl("materialgroup");
        // Group selection is cancelled with a tip until both the cost type and the classification
        // standard are set, because the group filter below needs both values.
        materialGroup.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                // 成本类型
                final DynamicObject costTypeObj = (DynamicObject) getModel().getValue("costtype");
                if(costTypeObj == null) {
                    evt.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("请先选成本类型。",
                            "MatCalcDimenSettingEditPlugin_0",
                            "macc-cad-formplugin",new Object[0]));
                    return;
                }

                // 物料分类标准
                final DynamicObject materialGrpstd = (DynamicObject) getModel().getValue("materialgrpstd");
                if(materialGrpstd == null) {
                    evt.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。",
                            "MatCalcDimenSettingEditPlugin_1",
                            "macc-cad-formplugin",new Object[0]));
                    return;
                }

                final ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                final List<QFilter> filters = param.getListFilterParameter().getQFilters();

                // 按成本类型的使用组织和物料分类标准过滤分组
                final List<Long> createOrgIds = new ArrayList<>(3);
                // Only the cost type's use organization is passed; the service call returns a
                // filter for bd_material groups under that organization and the chosen standard.
                createOrgIds.add(costTypeObj.getLong("useorg.id"));
                final QFilter filter = (QFilter) DispatchServiceHelper.invokeBizService("bd","bd",
                        "IMasterDataStandardService","getGroupByOrgs",
                        new Object[] { "bd_material", createOrgIds, materialGrpstd.getPkValue(), true});
                filters.add(filter);

                // 排除分录中已选的物料分组
                final DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
                final Set<Long> ids = new HashSet<>(10);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    final DynamicObject obj = dynamicObject.getDynamicObject("materialgroup");
                    if(obj != null) {
                        ids.add(obj.getLong("id"));
                    }
                }
                if(ids.size() > 0) {
                    filters.add(new QFilter("id","not in", ids));
                }
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();
        // The switch runs between beginInit and endInit, so the values that the helpers set to
        // null are written while the model is in init mode.
        this.getModel().beginInit();
        // The current row index is read for every property change, but only the material and group
        // cases use it.
        final int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (name) {
            // 物料、物料分组
            case "material":
            case "materialgroup":
                this.materAndGroupEnable(index,name);
                break;
            // 物料分类标准
            case "materialgrpstd":
                this.clearMaterGroup();
                break;
            default:
                break;
        }
        this.getModel().endInit();
    }

    /**
     * 清空分录中物料分组数据
     */
    private void clearMaterGroup() {
        final int count = this.getModel().getEntryRowCount("entryentity");
        for(int i = 0 ; i < count ; i++) {
            // Every row's group is cleared because the group filter depends on the standard, and
            // material is enabled again because an empty group no longer blocks it.
            this.getModel().setValue("materialgroup",null,i);
            // 物料字段启用
            this.getView().setEnable(true,i,"material");
            this.getView().updateView("materialgroup",i);
        }
    }

    /**
     * 物料和物料分群联动启用禁用
     */
    private void materAndGroupEnable(int index,String name) {
        // 物料
        final DynamicObject material = (DynamicObject) this.getModel().getValue("material",index);
        // 物料分组
        final DynamicObject materialGroup = (DynamicObject) this.getModel().getValue("materialgroup",index);
        // If both fields are empty, both are enabled; otherwise the field just changed is kept and
        // the other is cleared and disabled, so picking a material in a row empties and locks that
        // row's group.
        if(CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(materialGroup)) {
            // 物料分群字段启用
            this.getView().setEnable(true,index,"materialgroup");
            // 物料字段启用
            this.getView().setEnable(true,index,"material");
        } else {
            if("material".equals(name)) {
                // 如果选择的物料，则物料分群清空和禁用，反之物料清空和禁用
                this.getModel().setValue("materialgroup",null,index);
                this.getView().setEnable(false,index,"materialgroup");
            }
            if("materialgroup".equals(name)) {
                this.getModel().setValue("material",null,index);
                this.getView().setEnable(false,index,"material");
            }
        }
        // 刷新分录字段
        this.getView().updateView("material",index);
        this.getView().updateView("materialname",index);
        this.getView().updateView("materialgroup",index);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 非新增状态下，判断物料和物料分群是否为空，如果不为空则禁用反之字段
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // For bills not in add-new status, each row's enable state is rebuilt from its saved
        // values: a row with a material disables its group, and a row with a group disables its
        // material.
        if(!OperationStatus.ADDNEW.equals(status)) {
            final int count = this.getModel().getEntryRowCount("entryentity");
            for(int i = 0 ; i < count ; i++) {
                final Object material = this.getModel().getValue("material",i);
                final Object materialGroup = this.getModel().getValue("materialgroup",i);
                if(material != null) {
                    // 物料分群字段禁用
                    this.getView().setEnable(false,i,"materialgroup");
                }
                if(materialGroup != null) {
                    // 物料字段禁用
                    this.getView().setEnable(false,i,"material");
                }
            }
        } else {
            // A new bill takes the cost type that the parent view cached under costtype, provided
            // there is a parent view and a cached value; the cached string is set directly as the
            // field value.
            final IFormView parentView = this.getView().getParentView();
            if(parentView != null) {
                final IPageCache pageCache = parentView.getPageCache();
                final String costType = pageCache.get("costtype");
                if(costType != null) {
                    this.getModel().setValue("costtype",costType);
                }
            }
        }
    }
}
