/*
 * Drives the dialog that gathers an accounting organization ("calorg"), a production organization
 * ("manuorg") and a block of material text before a BOM refresh, hands them to the parent form,
 * and remembers the user's last organization choice. registerListener narrows both organization
 * pickers to permitted ids, and the manuorg picker can only open once calorg is set. afterBindData
 * restores the choice saved in the current user's "cad_refreshbomrecord" row, but only if that
 * user still has permission for it. propertyChanged keeps manuorg's required state and value in
 * step with calorg and counts material lines. click validates, returns the data, saves the record
 * and closes the dialog.
 */
package kd.macc.cad.formplugin.bom;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CadSettingBomRefresh extends AbstractFormPlugin implements ClickListener {
    /**
     * Used only to log a failure while saving the user's record, so that failure never blocks
     * confirmation.
     */
    private static final Log logger = LogFactory.getLog(CadSettingBomRefresh.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on "btnok" are routed to click below, which does all validation and returning.
        Button confirm = (Button) this.getView().getControl("btnok");
        confirm.addClickListener(this);
        //过滤有核算组织权限的组织
        BasedataEdit calOrgBase=(BasedataEdit) this.getControl("calorg");
        // Before the calorg list opens, an id-in filter is appended so only the ids the helper
        // returns for the code "10" can be picked.
        calOrgBase.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10");
            qFilters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        });
        //过滤注册到核算组织上的的生产组织
        BasedataEdit manuOrgBase= (BasedataEdit)this.getControl("manuorg");
        // The manuorg list depends on the calorg currently in the model, so with calorg empty the
        // list is cancelled and an error is shown instead of opening an unfiltered list.
        manuOrgBase.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject calorg = (DynamicObject) getModel().getValue("calorg");
            if(calorg!=null) {
                List<Long> orgIdList = ImportServiceHelper.getUserHasPermOrgs(calorg.getLong("id"), "04");
                qFilters.add(new QFilter("id", "in", orgIdList));
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“核算组织”。", "CadSettingBomRefresh_0",
                        "macc-cad-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        });

    }

    /**
     * 绑定数据后设置组织默认值
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置核算组织和生产组织默认值
        DynamicObject[] upData=getRecordData();
        Object calOrgData=this.getModel().getValue("calorg");
        Object manuOrgData=this.getModel().getValue("manuorg");
        // Defaults are applied only when both fields are still empty and a saved record exists;
        // values already bound are never overwritten.
        if(calOrgData==null && manuOrgData==null && upData!=null && upData.length>0){
            //有权限的引入默认值
            DynamicObject upDatum = upData[0];
            DynamicObject calorg = upDatum.getDynamicObject("calorg");
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10");
            // The saved calorg is restored only if it is still in the permitted list, and the
            // saved manuorg only if calorg was restored and manuorg is among the orgs permitted
            // under it. For example, if saved calorg 100 is no longer permitted, neither field is
            // filled.
            if(calorg!=null && hasPermOrgIdsByOrgViewType.contains((Long) calorg.getPkValue())) {
                Long calOrgId=(Long) calorg.getPkValue();
                this.getModel().setValue("calorg",calOrgId);
                this.getView().updateView("calorg");
                DynamicObject manuorg=upDatum.getDynamicObject("manuorg");
                List<Long> orgIdList=ImportServiceHelper.getUserHasPermOrgs(calOrgId,"04");
                if(manuorg!=null && orgIdList.contains((Long) manuorg.getPkValue())){
                    this.getModel().setValue("manuorg",manuorg.getPkValue());
                    this.getView().updateView("manuorg");
                }
            }
        }
        //设置生产组织必填
        calOrgData=this.getModel().getValue("calorg");
        setManuOrgStatus(calOrgData==null?null:((DynamicObject) calOrgData).getLong("id"));
    }

    /**
     * Makes manuorg mandatory exactly when the helper reports multi-factory enabled for this
     * calorg, and clears manuorg when it is not. It receives null when calorg is empty, so the
     * helper's answer for null decides that case.
     */
    private void setManuOrgStatus(Long calOrgId){
        //生产组织必填
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(calOrgId);
        BasedataEdit manuorg = (BasedataEdit) this.getView().getControl("manuorg");
        manuorg.setMustInput(orgEnableMultiFactory);
        if(!orgEnableMultiFactory){
            getModel().setValue("manuorg",null);
            this.getView().updateView("manuorg");
        }
    }
    /**
     * 按钮点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the confirm button is handled; any other control key falls through and does
        // nothing.
        if(key.equals("btnok")){
            HashMap<String, Object> returnData = new HashMap<>();
            //物料编码
            String materialStr = (String) this.getModel().getValue("material_tag");
            //生产组织
            DynamicObject manuorg=(DynamicObject) this.getModel().getValue("manuorg");
            //核算组织
            DynamicObject calorg=(DynamicObject) this.getModel().getValue("calorg");

            // Material text is passed to the parent only when it is non-empty, so the parent sees
            // no "material_tag" key otherwise.
            if(StringUtils.isNotEmpty(materialStr)){
                returnData.put("material_tag", materialStr);
            }

            Long manuOrgId=null;
            if(manuorg!=null){
                manuOrgId=(Long) manuorg.getPkValue();
                returnData.put("manuorgId", manuOrgId);
            }
            // Returns early without sending anything to the parent and leaves the dialog open.
            if(calorg==null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "CadSettingBomRefresh_0",
                        "macc-cad-formplugin",new Object[0]));
                return;
            }
            Long calOrgId=(Long) calorg.getPkValue();
            //二次校验生产组织必填
            boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(calOrgId);
            if(orgEnableMultiFactory && manuOrgId==null){
                this.getView().showTipNotification(ResManager.loadKDString("核算组织已开启多工厂参数,请填写生产组织。", "CadSettingBomRefresh_2",
                        "macc-cad-formplugin",new Object[0]));
                return;
            }
            returnData.put("calorgId", calOrgId);

            // Data goes to the parent before the record is saved, so a save failure is only logged
            // and the dialog still closes.
            this.getView().returnDataToParent(returnData);
            //记录用户记录
            try {
                saveUserData(calOrgId,manuOrgId);
            }catch (Exception e){
                logger.error("记录刷新bom操作记录失败",e);
            }
            this.getView().close();
        }
    }

    /**
     * 保存核算组织、生产组织记录
     * @param calOrgId
     * @param manuOrgId
     */
    private void saveUserData(Long calOrgId, Long manuOrgId){
        // Reuses the first loaded record and overwrites both fields, so a null manuOrgId clears a
        // previously saved one. With no record, a new one is created for the current user with
        // biztype "refreshbom". The whole loaded array is saved, not just the first row.
        DynamicObject []upData=getRecordData();
        if(upData!=null && upData.length>0){
            DynamicObject upDatum = upData[0];
            upDatum.set("calorg", calOrgId);
            upDatum.set("manuorg", manuOrgId);
        }else{
            DynamicObject cad_refreshbomrecord = BusinessDataServiceHelper.newDynamicObject("cad_refreshbomrecord");
            cad_refreshbomrecord.set("calorg", calOrgId);
            cad_refreshbomrecord.set("manuorg", manuOrgId);
            cad_refreshbomrecord.set("biztype", "refreshbom");
            cad_refreshbomrecord.set("user", Long.parseLong(RequestContext.get().getUserId()));
            upData=new DynamicObject[]{cad_refreshbomrecord};
        }
        SaveServiceHelper.save(upData);
    }

    private DynamicObject[] getRecordData(){
        // Selects rows by the current user id and biztype "refreshbom". afterBindData and
        // saveUserData both rely on this pair to find the same record.
        QFilter userQf=new QFilter("user","=", Long.parseLong(RequestContext.get().getUserId()));
        QFilter bizTypeQf=new QFilter("biztype","=", "refreshbom");
        DynamicObject[] upData = BusinessDataServiceHelper.load("cad_refreshbomrecord",
                "calorg,manuorg,biztype,user",
                new QFilter[]{userQf,bizTypeQf});
        return upData;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName=e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // The first change entry is read before the property name is checked, so this assumes
        // every change event carries at least one entry.
        Object newValue = changeSet[0].getNewValue();
        if("material".equals(proName)){
            String materialStr = (String) this.getModel().getValue("material_tag");
            if(CadEmptyUtils.isEmpty(materialStr)){
                this.getModel().setValue("sum",0);
            }else{
                // Lines are counted by splitting on "\n". Trailing empty pieces are dropped by
                // split, so "A\nB\n" gives 2, while "A\n\nB" gives 3.
                String[] matStr = materialStr.split("\n");
                this.getModel().setValue("sum",matStr.length);
            }
        }else if("calorg".equals(proName)){//核算组织改变
            // A calorg change recomputes whether manuorg is required and always clears manuorg,
            // since the old production org may not be permitted under the new calorg.
            Long id=newValue==null?null:((DynamicObject) newValue).getLong("id");
            setManuOrgStatus(id);
            this.getModel().setValue("manuorg",null);
        }
    }
}
