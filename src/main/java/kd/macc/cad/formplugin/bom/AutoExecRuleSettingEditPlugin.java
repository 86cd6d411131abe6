/*
 * Narrows the base-data pickers on the automatic-execution rule settings form and pre-fills its
 * cost type. Each picker gets a listener, attached from registerListener, that runs just before
 * its lookup list opens and appends QFilters to that list. Cost types are limited to ids from
 * ElementRelationHelper, and both accounting-org pickers to orgs the current user has permission
 * on. The source manufacturing org depends on the same row's source org. The material group
 * standard and material group depend on the header cost type's creating org, so the cost type must
 * be filled in first. On a new record, the cost type is copied from the parent view's page cache
 * under the key "costtype".
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 核算自动执行参数配置编辑插件
 */
public class AutoExecRuleSettingEditPlugin extends AbstractBillPlugIn {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addListener();
    }

    /**
     * Every listener adds to the lookup's existing QFilters rather than replacing them, so filters
     * set elsewhere on the list still apply.
     */
    protected void addListener() {
        // 成本类型
        BasedataEdit costType = this.getControl("costtype");
        costType.addBeforeF7SelectListener(evt -> {

            // 获取新的过滤列表
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList();

            DynamicObject[] costTypes = ElementRelationHelper.getModeCostTypes();
            // The cost type objects are reduced to their ids so they can feed an id "in" filter.
            Set costs = ElementRelationHelper.getCostTypeIds(costTypes);

            // With no ids, a filter on id -1 is added instead, so the lookup is still restricted
            // rather than left without a filter.
            if (!CadEmptyUtils.isEmpty(costs)) {
                filters.add(new QFilter("id", "in", costs));
            } else {
                filters.add(new QFilter("id", "=", Long.valueOf(-1L)));
            }
            filterParameter.getQFilters().addAll(filters);
        });

        // 自动执行核算组织
        BasedataEdit autoExecOrg = this.getControl("autoexecorg");
        autoExecOrg.addBeforeF7SelectListener(evt -> {

            // 获取新的过滤列表
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();

            // 当前用户有权限的核算组织
            List<Long> accountOrg = OrgHelper.getHasPermAccountOrgIds(RequestContext.get().getCurrUserId());
            QFilter orgFilter = new QFilter("id", "in", accountOrg);
            filterParameter.getQFilters().add(orgFilter);
        });

        // 来源核算组织
        BasedataEdit sourceOrg = this.getControl("sourceorg");
        sourceOrg.addBeforeF7SelectListener(evt -> {

            // 获取新的过滤列表
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();

            // 当前用户有权限的核算组织
            List<Long> accountOrg = OrgHelper.getHasPermAccountOrgIds(RequestContext.get().getCurrUserId());
            QFilter orgFilter = new QFilter("id", "in", accountOrg);
            filterParameter.getQFilters().add(orgFilter);
        });

        // 来源核算生产组织
        BasedataEdit sourceManuOrg = this.getControl("sourcemanuorg");
        sourceManuOrg.addBeforeF7SelectListener(evt -> {
            // The row comes from the clicked cell, so each entry row's manufacturing org is
            // filtered by that row's own source org.
            int row = evt.getRow();
            DynamicObject srcOrg = (DynamicObject) this.getModel().getValue("sourceorg", row);
            // With no source org on the row, a tip is shown and the lookup is cancelled, since the
            // candidate list is built from that org's id.
            if (srcOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择来源核算组织。", "AutoExecRuleSettingEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The candidate ids come from the source org id and the view type code "04", as
            // passed.
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermOrgs(srcOrg.getLong("id"), "04");
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> filters = listFilterParameter.getQFilters();
            filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        });

        // 物料分类标准
        BasedataEdit matgroupStd = this.getControl("matgroupstd");
        matgroupStd.addBeforeF7SelectListener(evt -> {
            // The cost type is read from the header without a row index, unlike the row-level
            // fields read in the next listener.
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写成本类型。", "AutoExecRuleSettingEditPlugin_1", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The cost type's creating org is the only org passed to the master-data standard
            // service. The returned set of standard ids becomes an id "in" filter.
            List<Long> createOrgIds = new ArrayList(1);
            createOrgIds.add(costtype.getLong("createorg.id"));
            Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
            QFilter idFilter = new QFilter("id", "in", ids);
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
        });

        // 物料分类
        BasedataEdit matgroup = this.getControl("matgroup");
        matgroup.addBeforeF7SelectListener(evt -> {
            int row = evt.getRow();
            // The row is used only to read this row's material group standard. The cost type still
            // comes from the header.
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写成本类型。", "AutoExecRuleSettingEditPlugin_1", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject matgroupstd = (DynamicObject) this.getModel().getValue("matgroupstd", row);
            if (matgroupstd == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写物料分类标准。", "AutoExecRuleSettingEditPlugin_2", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            List<Long> createOrgIds = new ArrayList(1);
            createOrgIds.add(costtype.getLong("createorg.id"));
            // For material groups the service returns a ready-made QFilter, which is added to the
            // lookup as-is.
            QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, matgroupstd.getPkValue(), true});
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);

            // Groups already set on any entry row are gathered, including the clicked row's
            // current value, and excluded. If rows 1 and 2 hold groups A and B, opening the picker
            // on row 3 hides both A and B. Rows with an empty group are skipped.
            List<Long> selectedMatGroups = new ArrayList<>();
            DynamicObjectCollection matinfos = this.getModel().getEntryEntity("entryentity");
            for (int index = 0; index < matinfos.size(); index++) {
                DynamicObject rowobject = (DynamicObject) matinfos.get(index);
                DynamicObject matitem = (DynamicObject) rowobject.get("matgroup");
                if (matitem != null) {
                    selectedMatGroups.add(matitem.getLong("id"));
                }
            }
            qFilters.add(new QFilter("id", "not in", selectedMatGroups));
            // The creating-org list and the chosen standard's primary key are passed to the lookup
            // form as the custom params useOrgs and groupStandard.
            Map<String, Object> params = new HashMap(2);
            params.put("useOrgs", createOrgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", matgroupstd.getPkValue());
            listShowParameter.setF7ClickByFilter(false);
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cost type is copied only when the form was opened from a parent view. The value is
        // the string cached under "costtype" in the parent's page cache, and may be null if
        // nothing was cached there.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String costType = parentView.getPageCache().get("costtype");
            this.getModel().setValue("costtype", costType);
        }
    }
}
