/*
 * Edit form logic for a track number cost setting held per accounting org. registerListener
 * narrows the pickers for org, cost account, material group and attached org, and the last three
 * refuse to open until an org is chosen. On a new record initData fills org, cost account,
 * material group standard and empty entry default orgs. beforeBindData points the filter grid at
 * sales order fields, and afterBindData locks org, restores or presets the grid condition and
 * clears the changed flag. Saving stamps modifier and time, rejects an empty org or a duplicate
 * setting, then stores the grid condition in filter_tag.
 */
package kd.macc.cad.formplugin.syssetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.TrackNumberSettingHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.PermissionBillPlugin;

public class TrackNumberSettingEdit extends PermissionBillPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("entryentity");
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
            filters.add(new QFilter("id", "in", hasPermAccountOrgIds));
        });
        BasedataEdit costAccount = this.getControl("costaccount");
        // The cost account, material group and attached org pickers all cancel with a tip when org
        // is empty, because each filter they add is built from the org id.
        costAccount.addBeforeF7SelectListener(evt -> {
            DynamicObject dyOrg = (DynamicObject) this.getModel().getValue("org");
            if (dyOrg == null){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "TrackNumberSettingEdit_2", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            // The cost account list is narrowed by a filter built from the chosen org id and the
            // current app.
            QFilter filter = StartCostHelper.getEndInitCostAccountIdsFilter(dyOrg.getLong("id"), getView().getFormShowParameter().getAppId());
            param.getListFilterParameter().getQFilters().add(filter);
        });
        BasedataEdit matgrp = this.getControl("matgrp");
        matgrp.addBeforeF7SelectListener(evt -> {
            DynamicObject dyOrg = (DynamicObject)this.getModel().getValue("org");
            if (dyOrg == null){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "TrackNumberSettingEdit_2", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            // The material group standard is required as well, because the group filter requested
            // below is built from it.
            DynamicObject matGrpStd = (DynamicObject) this.getModel().getValue("matgrpstd");
            if(matGrpStd == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7269\u6599\u5206\u7c7b\u6807\u51c6\u3002", "TrackNumberSettingEdit_3", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            List<Long> orgIds = new ArrayList<>(1);
            orgIds.add(dyOrg.getLong("id"));
            // Asks the base data service for a filter on material groups for the chosen org under
            // the chosen standard; the result is cast straight to QFilter and added to the
            // picker's filters.
            QFilter serviceResponse = (QFilter) DispatchServiceHelper
                    .invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs",
                            new Object[]{"bd_material", orgIds, matGrpStd.getPkValue(), true});
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            
            // Groups already used in rows of entryentityupdate are excluded, so the same group
            // cannot be picked twice. For example, rows with groups 11 and 12 add id not in {11,
            // 12}; rows without a group are skipped, and if no row has one no extra filter is
            // added.
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentityupdate");
            Set<Long> ids = new HashSet<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject obj = dynamicObject.getDynamicObject("matgrp");
                if(obj != null) {
                    ids.add(obj.getLong("id"));
                }
            }
            if(ids.size() > 0) {
                qFilters.add(new QFilter("id", "not in", ids));
            }
            
            // The list form receives the org ids as useOrgs and the standard's primary key as
            // groupStandard.
            Map<String, Object> params = new HashMap<>(2);
            params.put("useOrgs", orgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", matGrpStd.getPkValue());
            listShowParameter.setF7ClickByFilter(false);
        });
        MulBasedataEdit attachorg = this.getControl("attachorg");
        attachorg.addBeforeF7SelectListener(evt -> {
            DynamicObject dyOrg = (DynamicObject) this.getModel().getValue("org");
            if (dyOrg == null){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "TrackNumberSettingEdit_2", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            Long orgId = dyOrg.getLong("id");
            // With multi-factory enabled, candidates come from getAllToOrg with the fixed codes 10
            // and 05 and orgFuncId 05 is passed to the list; otherwise they are the org's
            // subordinates under code 10 and orgFuncId 10 is passed.
            boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter filter = null;
            if(isOrgEnableMultiFactory) {
                List<Long> storeOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId, false);
                filter = new QFilter("id", "in", storeOrgIds);
                listShowParameter.setCustomParam("orgFuncId", "05");
            }else {
                List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", Collections.singletonList(orgId), false);
                // An empty subordinate list becomes id = -1 rather than an empty in clause, so the
                // picker still gets a concrete filter on a single id.
                if(CadEmptyUtils.isEmpty(orgIds)) {
                    filter = new QFilter("id", "=", -1L);
                }else {
                    filter = new QFilter("id", "in", orgIds);
                }
                listShowParameter.setCustomParam("orgFuncId", "10");
            }
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        bindDataRange();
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
        initPresetFilter();
        // Clears the model's changed flag after the creation and binding steps above, so the
        // defaults and the restored grid condition do not count as an edit just from opening the
        // form.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // trackpriority holds keys wrapped and separated by commas, such as ,A,B,. An empty value
        // or ,, with nothing selected returns without any change.
        if ("trackpriority".equals(name)){
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (CadEmptyUtils.isEmpty(newValue) || ",,".equals(newValue)) {
                return;
            }
            // The value is rewritten between beginInit and endInit, so these setValue calls are
            // made in init mode rather than as user edits.
            this.getModel().beginInit();
            // A must always be selected: a new value without A is rolled back to the old value
            // from the change set, the view is refreshed and a tip is shown.
            if (!newValue.contains("A")){
                this.getModel().setValue("trackpriority", oldValue);
                this.getView().updateView("trackpriority");
                this.getView().showTipNotification(ResManager.loadKDString("\u53d6\u7269\u6599+\u914d\u7f6e\u53f7+\u8ddf\u8e2a\u53f7\u6210\u672c\u9700\u9ed8\u8ba4\u52fe\u9009\u3002", "TrackNumberSettingEdit_4", "macc-cad-formplugin"));
            } else {
                // 重新排序，A始终排在第一位
                List<String> keys = new ArrayList<>(5);
                // Strips the outer commas, splits, puts A first and keeps the other keys in their
                // order. For example, ,B,A,C, becomes B,A,C, then A,B,C, and is joined back as
                // ,A,B,C,.
                String[] split = newValue.substring(1, newValue.length() - 1).split(",");
                keys.add("A");
                for (int i = 0; i < split.length; i++) {
                    if(!"A".equals(split[i])) {
                        keys.add(split[i]);
                    }
                }
                StringJoiner stringJoiner = new StringJoiner(",", ",", ",");
                for (String key : keys) {
                    stringJoiner.add(key);
                }
                this.getModel().setValue("trackpriority", stringJoiner.toString());
                this.getView().updateView("trackpriority");
            }
            this.getModel().endInit();
        }
    }

    protected void bindDataRange() {
        // Every filter column of the sales order entity is offered; none are removed.
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType("sm_salorder");
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);
        FilterGrid filtergrid = this.getView().getControl("filtergrid");
        filtergrid.setEntityNumber(srcMainType.getName());
        filtergrid.setFilterColumns(cols);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                // 更新最后修改人、最后修改时间
                this.getModel().setValue("modifier", RequestContext.get().getCurrUserId());
                this.getModel().setValue("modifytime", new Date());

                // 保存校验：当前核算组织已存在跟踪号成本配置规则时不允许保存
                DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
                if (orgObj == null){
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "TrackNumberSettingEdit_2", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                }
                Boolean isTrack = (Boolean)this.getModel().getValue("istrack");
                Long id = (Long) this.getModel().getValue("id");
                this.getModel().setValue("istrack",isTrack);
                // An empty org cancels the save with a tip above. One
                // setting per org is allowed.
                boolean isHasTrackNumberSetting = TrackNumberSettingHelper.isHasTrackNumberSetting(orgObj.getLong("id"),id);
                // On a duplicate the save is cancelled, but modifier and modifytime were already
                // set in the model above and stay there.
                if (isHasTrackNumberSetting){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u5f53\u524d\u6838\u7b97\u7ec4\u7ec7\u5df2\u7ecf\u7ef4\u62a4\u4e86\u8ddf\u8e2a\u53f7\u6210\u672c\u914d\u7f6e\u89c4\u5219\u3002", "TrackNumberSettingEdit_0", "macc-cad-formplugin")));
                    args.setCancel(true);
                    return;
                }
                // Runs only when both checks pass, writing the grid condition as JSON into
                // filter_tag on the data entity before the save goes on; initPresetFilter reads
                // the same field back.
                dataRangeSave();
                break;
            default:
                break;
        }
    }

    private void dataRangeSave() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        this.getModel().getDataEntity().set("filter_tag", filterString);
    }

    private void initData(){
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object org = fsp.getCustomParam("org");
        // The org custom parameter wins unless it is null, empty or "0". Otherwise a model org
        // already set is kept; if none is set, the current org is used when permitted, else the
        // first org from getOrgOrderByNumber. With no permitted orgs, org stays empty.
        if(StringUtils.isEmpty(org) || "0".equals(org)){
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
            if(orgObj == null) {
                List<Long> permCalOrgIds = OrgHelper.getHasPermAccountOrgIds("cad_tracknumber_setting", getView().getFormShowParameter().getAppId());
                long orgId = RequestContext.get().getOrgId();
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
        // The cost account always follows the resolved org: with no org it is cleared, otherwise
        // it is set to the account returned for that org and app.
        DynamicObject dyOrg = (DynamicObject) this.getModel().getValue("org");
        if(dyOrg == null) {
            this.getModel().setValue("costaccount", null);
        }else {
            Long mainAccountId = OrgHelper.getCostAccountByOrg(dyOrg.getLong("id"), this.getView().getFormShowParameter().getAppId());
            this.getModel().setValue("costaccount", mainAccountId);
        }
        // Called on every new record, so matgrpstd is replaced by the query result, or cleared
        // when the query returns nothing.
        setDefaultMatGrpStd();
        
        // 分录默认组织为空时设置默认值
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentityupdate");
        this.getModel().beginInit();
        for (int i = 0; i < entrys.size(); i++) {
            // defaultorg is multilingual and only the text for the current locale is checked, so a
            // row that has text in another language but not in this one still gets the default;
            // these row updates happen inside init mode.
            OrmLocaleValue defaultOrg = (OrmLocaleValue) entrys.get(i).get("defaultorg");
            String language = Lang.get().getLocale().toString();
            if(CadEmptyUtils.isEmpty(defaultOrg.get(language))) {
                this.getModel().setValue("defaultorg", ResManager.loadKDString("\u4f9b\u5e94\u7ec4\u7ec7", "TrackNumberSettingEdit_5", "macc-cad-formplugin"), i);
            }
        }
        this.getModel().endInit();
    }

    /**
     * 预设条件过滤器
     */
    public void initPresetFilter() {
        // A stored filter_tag is always restored. When it is blank, a fixed condition on the
        // billstatus field is preset only for new records, so an existing record saved with an
        // empty grid keeps it empty.
        String filter = (String) this.getModel().getDataEntity().get("filter_tag");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        } else {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(status)) {
                String defaultFilter = "{\"filterRow\":[{\"id\":\"37TGY2EUXI5T\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"37TGY2EUTCL9\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false}";
                FilterCondition filterCondition = SerializationUtils.fromJsonString(defaultFilter, FilterCondition.class);
                FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
                filterGrid.SetValue(filterCondition);
            }
        }
    }
    
    private void setDefaultMatGrpStd() {
        QFilter[] filters = new QFilter[] {new QFilter("status", "=", "C"), new QFilter("enable", "=", true)};
        // Takes at most one enabled standard with status C, ordered by ispreset descending so
        // preset standards come before others; an empty result clears matgrpstd.
        DynamicObjectCollection matGrpStds = QueryServiceHelper.query("bd_materialgroupstandard", "id", filters, "ispreset desc", 1);
        this.getModel().setValue("matgrpstd", matGrpStds.isEmpty() ? null :  matGrpStds.get(0).getLong("id"));
    }
}
