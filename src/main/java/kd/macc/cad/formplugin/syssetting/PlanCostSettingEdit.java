/*
 * Edit form logic for a plan cost setting record tied to one accounting org. When a record is
 * created, initData picks the org from the caller's custom parameter or from the user's permitted
 * orgs. After binding, the org field is locked and a saved filter condition is restored into the
 * filter grid. beforeBindData points that grid at production order fields. On save the org is
 * checked, the duplicate check is run, and the grid's condition is serialized into filter_tag so
 * initPresetFilter can restore it on the next open.
 */
package kd.macc.cad.formplugin.syssetting;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanCostSettingHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.PermissionBillPlugin;

public class PlanCostSettingEdit extends PermissionBillPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        // Each time the org picker opens, its list is narrowed to the accounting org ids the user
        // has permission for on this bill entity within the current app; the permitted list is
        // fetched again on every open.
        org.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
            filters.add(new QFilter("id", "in", hasPermAccountOrgIds));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 核算组织不允许编辑
        this.getView().setEnable(false, new String[]{"org"});
        // Runs after beforeBindData has set the grid's entity and columns, so the restored
        // condition refers to fields the grid already has.
        initPresetFilter();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only the save operation is checked here; every other operation passes through unchanged.
        switch (operateKey) {
            case "save":
                // 保存校验：当前核算组织已存在计划成本配置规则时不允许保存
                DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
                if (orgObj == null){
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "PlanCostSettingEdit_2", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // An empty org cancels the save with a tip above. The record's own id is passed
                // along with the org.
                Long id = (Long) this.getModel().getValue("id");
                boolean isHasPlnCostSetting = PlanCostSettingHelper.isHasPlnCostSetting(orgObj.getLong("id"),id);
                // A true result cancels the save with a tip, so filter_tag is not written for a
                // rejected save.
                if (isHasPlnCostSetting){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u5f53\u524d\u6838\u7b97\u7ec4\u7ec7\u5df2\u7ecf\u7ef4\u62a4\u4e86\u8ba1\u5212\u6210\u672c\u914d\u7f6e\u89c4\u5219\u3002", "PlanCostSettingEdit_1", "macc-cad-formplugin")));
                    args.setCancel(true);
                    return;
                }
                // Reached only when both checks pass; it writes the grid condition into the data
                // entity before the save proceeds, so the condition is stored with the record.
                dataRangeSave();
                break;
            default:
                break;
        }
    }

    // 过滤条件使用生产工单pom_mftorder的字段，排除计划状态字段
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType("pom_mftorder");
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);
        // Removes only the column whose fieldName is planstatus and keeps the rest in their
        // original order.
        List<Map<String, Object>> newCols = cols.stream().filter(m -> !m.get("fieldName").equals("planstatus")).collect(Collectors.toList());
        FilterGrid filtergrid = this.getView().getControl("filtergrid");
        filtergrid.setEntityNumber(srcMainType.getName());
        filtergrid.setFilterColumns(newCols);
    }

    /**
     * 取出前端录入的过滤条件并保存到filter_tag
     */
    private void dataRangeSave() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // The condition is stored as JSON text; initPresetFilter parses it back with the same
        // serializer, so both sides must use the FilterCondition type.
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        this.getModel().getDataEntity().set("filter_tag", filterString);
    }

    private void initData(){
        this.getModel().beginInit();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object org = fsp.getCustomParam("org");
        // A caller can pass the org through the custom parameter org; null, an empty string or "0"
        // all count as not given. For example, opening with org "0" falls back to the model's
        // value and then to the permission list.
        if(StringUtils.isEmpty(org) || "0".equals(org)){
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
            if(orgObj == null) {
                List<Long> permCalOrgIds = OrgHelper.getHasPermAccountOrgIds("cad_plancost_setting", getView().getFormShowParameter().getAppId());
                long orgId = RequestContext.get().getOrgId();
                // Prefers the user's current org when it is in the permitted list, otherwise the
                // first org returned by getOrgOrderByNumber; with no permitted orgs the field
                // stays empty and a later save is cancelled with a tip.
                if(permCalOrgIds.contains(orgId)) {
                    this.getModel().setValue("org", orgId);
                }else if(!CadEmptyUtils.isEmpty(permCalOrgIds)) {
                    List<Long> orgIds = OrgHelper.getOrgOrderByNumber(permCalOrgIds);
                    this.getModel().setValue("org", orgIds.get(0));
                }
            }
        }else{
            this.getModel().setValue("org", org);
        }
        this.getModel().endInit();
    }

    /**
     * 预设条件过滤器
     */
    public void initPresetFilter() {
        String filter = (String) this.getModel().getDataEntity().get("filter_tag");
        // A blank or missing filter_tag leaves the grid without a preset condition.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        }
    }
}
