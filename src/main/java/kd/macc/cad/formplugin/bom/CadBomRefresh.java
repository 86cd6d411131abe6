/*
 * Backs the BOM refresh dialog, where the user picks an accounting org (calorg), an optional
 * manufacturing org (manuorg) and refresh options. Each pick is limited by the helper's permission
 * lists. When the form opens, it prefills the fields from the current user's cad_refreshbomrecord
 * record, loaded by getRecordData. On OK, it returns a map to the parent form, writes the choices
 * back to that same per-user record, writes an operation log and closes. The manuorg choices
 * depend on calorg, so calorg must be set first, and changing it clears manuorg.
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
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 刷新BOM(refresh)
 */
public class CadBomRefresh extends AbstractFormPlugin implements ClickListener {
    /**
     * Used only to log failures while saving the user record or writing the operation log.
     */
    private static final Log logger = LogFactory.getLog(CadSettingBomRefresh.class);
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button confirm = (Button) this.getView().getControl("btnok");
        confirm.addClickListener(this);
        BasedataEdit calOrgBase = (BasedataEdit) this.getControl("calorg");
        // The calorg picker only lists ids the helper reports for org view type "10".
        calOrgBase.addBeforeF7SelectListener((evt) -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10");
            qFilters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        });
        BasedataEdit costType = (BasedataEdit) this.getControl("manuorg");
        // The manuorg picker depends on calorg: it lists the orgs the user may use under the
        // chosen calorg for type "04". Without a calorg it shows an error and cancels the picker.
        costType.addBeforeF7SelectListener((evt) -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg");
            if (calorg != null) {
                List<Long> orgIdList = ImportServiceHelper.getUserHasPermOrgs(calorg.getLong("id"), "04");
                qFilters.add(new QFilter("id", "in", orgIdList));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“核算组织”。", "CadBomRefresh_0", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject[] upData = this.getRecordData();
        Object calOrgData = this.getModel().getValue("calorg");
        Object manuOrgData = this.getModel().getValue("manuorg");
        // Prefill runs only when both org fields are empty and a saved record exists, and only the
        // first saved record is used.
        if (calOrgData == null && manuOrgData == null && upData != null && upData.length > 0) {
            DynamicObject upDatum = upData[0];
            DynamicObject calorg = upDatum.getDynamicObject("calorg");
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10");
            // The saved calorg is restored only if it is still in the permitted list. manuorg is
            // checked against the orgs permitted under that calorg, so manuorg is never restored
            // without calorg.
            if (calorg != null && hasPermOrgIdsByOrgViewType.contains((Long) calorg.getPkValue())) {
                Long calOrgId = (Long) calorg.getPkValue();
                this.getModel().setValue("calorg", calOrgId);
                this.getView().updateView("calorg");
                DynamicObject manuorg = upDatum.getDynamicObject("manuorg");
                List<Long> orgIdList = ImportServiceHelper.getUserHasPermOrgs(calOrgId, "04");
                if (manuorg != null && orgIdList.contains((Long) manuorg.getPkValue())) {
                    this.getModel().setValue("manuorg", manuorg.getPkValue());
                    this.getView().updateView("manuorg");
                }
            }
        }

        calOrgData = this.getModel().getValue("calorg");
        // Defaults to false when there is no saved record or its refreshnewmat is null; otherwise
        // the saved flag is used.
        boolean refreshnewmat = upData != null && !CadEmptyUtils.isEmpty(upData) && upData[0].get("refreshnewmat") != null ? upData[0].getBoolean("refreshnewmat") : Boolean.FALSE;
        this.getModel().setValue("refreshnewmat", refreshnewmat);
        this.getView().updateView("refreshnewmat");
        // 隐藏刷新选项
        String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
        // When the dialog is opened for cad_routersetting, the refreshmatattr option is hidden.
        if ("cad_routersetting".equals(entity)) {
            this.getView().setVisible(false, new String[]{"refreshmatattr"});
        }

    }

    /**
     * Makes manuorg mandatory only when the accounting org has multi-factory enabled; otherwise it
     * clears the manuorg value and refreshes the field.
     */
    private void setManuOrgStatus(Long calOrgId) {
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(calOrgId);
        BasedataEdit manuorg = (BasedataEdit) this.getView().getControl("manuorg");
        manuorg.setMustInput(orgEnableMultiFactory);
        if (!orgEnableMultiFactory) {
            this.getModel().setValue("manuorg", null);
            this.getView().updateView("manuorg");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            HashMap<String, Object> returnData = new HashMap<>();
            String materialStr = (String) this.getModel().getValue("material_tag");
            DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg");
            DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg");
            // material_tag is returned only when non-empty, and manuorgId only when a manuorg is
            // chosen, so the parent must handle either key being absent.
            if (StringUtils.isNotEmpty(materialStr)) {
                returnData.put("material_tag", materialStr);
            }

            Long manuOrgId = null;
            if (manuorg != null) {
                manuOrgId = (Long) manuorg.getPkValue();
                returnData.put("manuorgId", manuOrgId);
            }

            // Without a calorg the dialog stays open, nothing is returned and nothing is saved.
            if (calorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "CadBomRefresh_0", "macc-cad-formplugin", new Object[0]));
                return;
            }

            Long calOrgId = (Long) calorg.getPkValue();
            returnData.put("calorgId", calOrgId);
            Boolean refreshnewmat = (Boolean) this.getModel().getValue("refreshnewmat");
            returnData.put("refreshNewMat", refreshnewmat);
            Boolean refreshMatAttr = (Boolean) this.getModel().getValue("refreshmatattr");
            returnData.put("refreshMatAttr", refreshMatAttr);
            // Data goes back to the parent before saving. If the save or the log fails, the error
            // is only logged and the dialog still closes.
            this.getView().returnDataToParent(returnData);

            try {
                this.saveUserData(calOrgId, manuOrgId, refreshnewmat);
                this.writeOperateLog();
            } catch (Exception e) {
                logger.error("记录刷新bom/工艺路线操作记录失败", e);
            }

            this.getView().close();
        }

    }

    /**
     * Updates the first existing record for the current user, or builds a new one stamped with the
     * user id. A null manuOrgId clears the saved manufacturing org. The whole loaded array is then
     * saved.
     */
    private void saveUserData(Long calOrgId, Long manuOrgId, Boolean refreshNewMat) {
        DynamicObject[] upData = this.getRecordData();
        if (upData != null && upData.length > 0) {
            DynamicObject upDatum = upData[0];
            upDatum.set("calorg", calOrgId);
            upDatum.set("manuorg", manuOrgId);
            upDatum.set("refreshnewmat", refreshNewMat);
        } else {
            DynamicObject cad_refreshbomrecord = BusinessDataServiceHelper.newDynamicObject("cad_refreshbomrecord");
            cad_refreshbomrecord.set("calorg", calOrgId);
            cad_refreshbomrecord.set("manuorg", manuOrgId);
            cad_refreshbomrecord.set("refreshnewmat", refreshNewMat);
            cad_refreshbomrecord.set("user", Long.valueOf(RequestContext.get().getUserId()));
            upData = new DynamicObject[]{cad_refreshbomrecord};
        }

        SaveServiceHelper.save(upData);
    }

    private DynamicObject[] getRecordData() {
        QFilter userQf = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
        // Every cad_refreshbomrecord row of the current user is loaded, and callers read only
        // index 0.
        return BusinessDataServiceHelper.load("cad_refreshbomrecord", "calorg,manuorg,biztype,refreshnewmat,user", new QFilter[]{userQf});
    }

    private void writeOperateLog() {
        Boolean refreshnewmat = (Boolean) this.getModel().getValue("refreshnewmat");
        // The cost type comes from the costTypeId custom parameter of the calling form and is
        // loaded from cache only to get its name for the message.
        Long costTypeId = (Long) this.getView().getFormShowParameter().getCustomParam("costTypeId");
        DynamicObject costTypeName = BusinessDataServiceHelper.loadSingleFromCache(costTypeId, "cad_costtype", "name");
        String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
        String opType = ResManager.loadKDString("确认", "CadBomRefresh_3", "macc-cad-formplugin", new Object[0]);
        String checkType;
        // The log text names the cost type and states whether "refresh new materials only" was on
        // or off.
        if (refreshnewmat) {
            checkType = String.format(ResManager.loadKDString("成本类型：%s，仅刷新新增物料：打开", "CadBomRefresh_5", "macc-cad-formplugin", new Object[0]), costTypeName.getString("name"));
        } else {
            checkType = String.format(ResManager.loadKDString("成本类型：%s，仅刷新新增物料：关闭", "CadBomRefresh_6", "macc-cad-formplugin", new Object[0]), costTypeName.getString("name"));
        }

        // The app number passed here is the one the helper derives from this view.
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, entity, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is read.
        Object newValue = changeSet[0].getNewValue();
        if ("material".equals(proName)) {
            String materialStr = (String) this.getModel().getValue("material_tag");
            if (CadEmptyUtils.isEmpty(materialStr)) {
                this.getModel().setValue("sum", 0);
            } else {
                // sum is the number of lines in material_tag. For "A\nB\nC" sum is 3; for "A\nB\n"
                // it is 2, because split drops trailing empty strings; empty text gives 0.
                String[] matStr = materialStr.split("\n");
                this.getModel().setValue("sum", matStr.length);
            }
        } else if ("calorg".equals(proName)) {
            Long id = newValue == null ? null : ((DynamicObject) newValue).getLong("id");
            // A new calorg invalidates the manuorg choice, since manuorg options are filtered by
            // calorg.
            this.getModel().setValue("manuorg", null);
        }

    }
}
