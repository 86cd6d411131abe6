/*
 * Keeps one purchase pricing rule per cost type and user. When the form opens with a costtype
 * custom parameter, afterBindData records that cost type and the current user, then calls bindInfo
 * to copy any stored rule into the model. After a successful saveorupdate operation that also
 * passes the priority check, saveCurrBillInfo writes every model property into that same stored
 * rule, or into a new one. It then returns to the parent. getPricingRuleSingle is the shared
 * lookup for both paths and needs costtype and user already set in the model.
 */
package kd.macc.cad.formplugin.price;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurPricingRuleEdit extends AbstractBillPlugIn {

    /**
     * Operation keys are matched against FormOperate.getOperateKey(); only the save key triggers
     * the custom persistence in afterDoOperation.
     */
    private static final String OP_SAVEORUPDATE   = "saveorupdate";
    private static final String OP_CANCEL   = "cancel";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        Object costType = fsp.getCustomParam("costtype");
        IDataModel model = getModel();
        // Rule fields are set up only when the caller passed a costtype; without it the form keeps
        // whatever was bound by the platform.
        if (costType != null) {
            model.setValue("costtype", costType);
            // The current user id joins costtype as the lookup key in getPricingRuleSingle, so
            // each user keeps a separate rule per cost type.
            model.setValue("user", RequestContext.get().getUserId());
            initCombo();
            bindInfo();
        }
        // The dirty flag is cleared after the programmatic setValue calls so that merely opening
        // the form is not treated as an edit.
        model.setDataChanged(false);
    }

    /**
     * This empty hook is called from afterBindData before the stored rule is bound; subclasses can
     * fill combo options here.
     */
    protected void initCombo() {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OP_SAVEORUPDATE:
            case OP_CANCEL:
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OP_SAVEORUPDATE:
                // 检查校验是否通过
                if (isDataCheckPass(args) && isBizCheckPass()) {
                    saveCurrBillInfo("cad_purpricingrule");
                }
                break;
            default:
                break;
        }
    }

    protected boolean isBizCheckPass() {
        //等级优先级不能相同
        DynamicObject dataEntity = getModel().getDataEntity();
        String level_con = dataEntity.getString("level_con");
        String level_order = dataEntity.getString("level_order");
        // When both priority fields are empty the save is refused without any tip being shown.
        if (StringUtils.isEmpty(level_con) && StringUtils.isEmpty(level_order)) {
            return false;
        }
        // For example, level_con "1" with level_order "1" shows the tip and blocks saving, while
        // "1" with "2" passes.
        if (level_con.equals(level_order)){
            this.getView().showTipNotification(ResManager.loadKDString("保存失败，不能设置同级别的优先级。", "PurPricingRuleEdit_0", "macc-cad-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 检查数据校验是否通过
     */
    protected boolean isDataCheckPass(AfterDoOperationEventArgs args) {

        OperationResult operationResult = args.getOperationResult();
        return operationResult.isSuccess();
    }

    /**
     * 保存当前单据数据
     */
    protected void saveCurrBillInfo(String entityName) {
        // The existing record for the same costtype and user is reused when there is one, so
        // repeated saves update that record rather than adding another.
        DynamicObject pricingRule = getPricingRuleSingle(entityName);
        if (pricingRule == null) {

            pricingRule = BusinessDataServiceHelper.newDynamicObject(entityName);
        }
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        IDataModel model = getModel();
        // Every property of the form's entity type is copied by name, so the target entity must
        // expose the same property names.
        for (IDataEntityProperty prop : properties) {
            pricingRule.set(prop.getName(), model.getValue(prop.getName()));
        }
        SaveServiceHelper.save(new DynamicObject[]{pricingRule});
        // The flag is cleared before closing so the close raises no unsaved-changes prompt; the
        // parent receives the string success.
        model.setDataChanged(false);
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    /**
     *  回显单据数据设置到模型中
     */
    protected void bindInfo() {
        DynamicObject pricingRule = getPricingRuleSingle("cad_purpricingrule");
        if (pricingRule != null) {
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
            IDataModel model = getModel();
            if (model != null) {
                for (IDataEntityProperty prop : properties) {
                    if (prop != null) {
                        // This overwrites the costtype and user set just before with the stored
                        // values, along with every other property.
                        model.setValue(prop.getName(), pricingRule.get(prop.getName()));
                    }
                }
                model.setDataChanged(false);
            }
        }
    }

    /**
     * 获取一条单据数据
     */
    protected DynamicObject getPricingRuleSingle(String entityName) {
        // Both values must already be set in the model, which afterBindData does before calling
        // bindInfo.
        DynamicObject costType = getModel().getDataEntity().getDynamicObject("costtype");
        DynamicObject user = getModel().getDataEntity().getDynamicObject("user");
        QFilter commonQf = new QFilter("costtype", "=", costType.getLong("id"));

        commonQf.and("user", "=", user.getLong("id"));
        // queryOne fetches only the id of a match; the full object is then loaded through
        // loadSingle so it can be modified and saved.
        DynamicObject pricingRule = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{commonQf});
        if (pricingRule == null) {
            return null;
        }
        DynamicObject pricingRuleBiz = BusinessDataServiceHelper.loadSingle(pricingRule.get("id"), EntityMetadataCache.getDataEntityType(entityName));
        return pricingRuleBiz;
    }


}
