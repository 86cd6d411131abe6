/*
 * Drives the calculation-rule plan bill form, which has four rule entries (purpricesentry,
 * selfresourceentry, outresourceentry and outpriceentry), each pairing a rule field with a level
 * field. Each row's level is set to its row sequence, recomputed after entry operations and when a
 * rule field changes. Rule pickers hide rules already used in the same entry and show only one
 * bindbill value per entry; the cost-type picker is limited to the cost types from CostTypeHelper.
 * Saving a default plan while another default exists for the same cost type goes through a confirm
 * dialog. The page cache keys "confirmCopy" and "invalid" carry this state across
 * beforeDoOperation, confirmCallBack and afterDoOperation, and the other plan's default flag is
 * cleared once the save succeeds.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Calculate rule plan edit plugin
 *
 */
public class CalcRulePlanEditPlugin extends AbstractBillPlugIn {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The picker listeners are added while the form registers its listeners, so they are in
        // place before any picker opens.
        this.initF7Filter();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // After a row is added, deleted, inserted or moved in purpricesentry, the levels are
        // renumbered to follow the new row order.
        if ("purnewentry".equals(operateKey) || "purdeleteentry".equals(operateKey)
                || "purinsertentry".equals(operateKey) || "purmoveentryup".equals(operateKey)
                || "purmoveentrydown".equals(operateKey)) {
            DynamicObjectCollection purPricesEntry = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("purpricesentry");
            for (DynamicObject purObj : purPricesEntry) {
                int seq = purObj.getInt("seq");
                // setValue puts the value seq on row index seq - 1, so each level equals the row's
                // 1-based sequence: the third row (seq 3, index 2) gets level 3.
                this.getModel().setValue("purlevel", seq, seq - 1);

            }
        }
        // The same renumbering is repeated for selfresourceentry, outresourceentry and
        // outpriceentry, each with its own operation keys and level field.
        if ("selnewentry".equals(operateKey) || "seldeleteentry".equals(operateKey)
                || "selinsertentry".equals(operateKey) || "selmoveentryup".equals(operateKey)
                || "selmoveentrydown".equals(operateKey)) {
            DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("selfresourceentry");
            for (DynamicObject obj : dynamicObjects) {
                int seq = obj.getInt("seq");
                this.getModel().setValue("sereslevel", seq, seq - 1);

            }
        }
        if ("outrenewentry".equals(operateKey) || "outredeleteentry".equals(operateKey)
                || "outreinsertentry".equals(operateKey) || "outremoveentryup".equals(operateKey)
                || "outremoveentrydown".equals(operateKey)) {
            DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("outresourceentry");
            for (DynamicObject obj : dynamicObjects) {
                int seq = obj.getInt("seq");
                this.getModel().setValue("outreslevel", seq, seq - 1);

            }
        }
        if ("outprinewentry".equals(operateKey) || "outprideleteentry".equals(operateKey)
                || "outpriinsertentry".equals(operateKey) || "outprimoveentryup".equals(operateKey)
                || "outprimoveentrydown".equals(operateKey)) {
            DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("outpriceentry");
            for (DynamicObject obj : dynamicObjects) {
                int seq = obj.getInt("seq");
                this.getModel().setValue("outprilevel", seq, seq - 1);

            }
        }
        // This completes the default-plan handling started in beforeDoOperation: "invalid" holds
        // the id of the other default plan found for this cost type.
        if ("save".equals(operateKey)) {
            if (e.getOperationResult().isSuccess()) {
                // The other plan's default flag is cleared only after a successful save, so a
                // failed save leaves it untouched.
                String invalid = this.getPageCache().get("invalid");
                if (invalid != null) {
                    MainEntityType rulePlan = EntityMetadataCache.getDataEntityType("cad_calcruleplan");
                    DynamicObject rulePlanObj = BusinessDataServiceHelper
                            .loadSingle(Long.valueOf(Long.parseLong(invalid)), rulePlan);
                    // A null load result is skipped and nothing is updated.
                    if (rulePlanObj != null) {
                        rulePlanObj.set("default", false);
                        SaveServiceHelper.update(rulePlanObj);
                    }
                }
            }
            // The key is removed whether or not the save succeeded, so an old id cannot be applied
            // to a later save.
            this.getPageCache().remove("invalid");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("purrule".equals(name) || "seresrule".equals(name) || "outresrule".equals(name)
                || "outprirule".equals(name)) {
            // Any of the four rule fields selects its entry and level field by name: purrule uses
            // purpricesentry/purlevel, seresrule uses selfresourceentry/sereslevel, outresrule
            // uses outresourceentry/outreslevel, and outprirule uses outpriceentry/outprilevel.
            // That entry's levels are then renumbered the same way as after entry operations.
            String entry = "purrule".equals(name) ? "purpricesentry"
                    : "seresrule".equals(name) ? "selfresourceentry"
                            : "outresrule".equals(name) ? "outresourceentry" : "outpriceentry";
            String level = "purrule".equals(name) ? "purlevel"
                    : "seresrule".equals(name) ? "sereslevel" : "outresrule".equals(name) ? "outreslevel" : "outprilevel";

            DynamicObjectCollection purPricesEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
            for (DynamicObject purObj : purPricesEntry) {
                int seq = purObj.getInt("seq");
                this.getModel().setValue(level, seq, seq - 1);

            }
        }
    }

    /**
     * 绑定数据之前，从父页面缓存带入成本类型
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // The parent view's page cache holds the cost type id as a string under "costtype"; it
            // is parsed to a long. With no parent view, or an empty value, the field keeps its
            // value.
            String costType = parentView.getPageCache().get("costtype");
            if (!CadEmptyUtils.isEmpty(costType)) {
                getModel().setValue("costtype", Long.parseLong(costType));
            }
        }
        // 根据不同的状态设置是否允许编辑
        this.enableField();
    }

    /** 根据状态设置编辑的界面项 */
    private void enableField() {
        // The preset flag is disabled on this form in every status.
        this.getView().setEnable(false, new String[] { "preset" });
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // New bills get the header and fieldmap fields enabled. Existing preset plans get them
        // disabled, while existing non-preset plans keep the form's own settings.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(true, new String[] { "costtype", "number", "name", "remark" });
            this.getView().setEnable(true, new String[] { "fieldmap", "fieldmap1", "fieldmap2", "fieldmap3" });
        } else {
            Boolean preset = this.getModel().getDataEntity().getBoolean("preset");
            if (preset) {
                this.getView().setEnable(false, new String[] { "costtype", "number", "name", "remark", "preset" });
                this.getView().setEnable(false, new String[] { "fieldmap", "fieldmap1", "fieldmap2", "fieldmap3" });
            }
        }
    }

    private void initF7Filter() {
        // appId is read once here, and the rule listeners below use it each time a picker opens.
        String appId = this.getView().getFormShowParameter().getAppId();
        BasedataEdit costTypeInput = this.getControl("costtype");
        costTypeInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Cost types come from CostTypeHelper.getCostType(1); when it returns none, no id
            // filter is added and the picker is not restricted by id.
            DynamicObject[] costTypes = CostTypeHelper.getCostType(1);
            List<Long> ids = new ArrayList<>(16);
            for (DynamicObject costType : costTypes) {
                ids.add(costType.getLong("id"));
            }
            if (!ids.isEmpty()) {
                qFilters.add(new QFilter("id", "in", ids));
            }
        });

        BasedataEdit purRule = this.getControl("purrule");
        purRule.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // Rules already chosen in any row of this entry are excluded, so a rule can be picked
            // at most once per entry; rows with no rule are skipped.
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("purpricesentry");
            Set<Long> ids = new HashSet<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject obj = dynamicObject.getDynamicObject("purrule");
                if (obj != null) {
                    ids.add(obj.getLong("id"));
                }
            }
            // In the "aca" application, this entry's *_STDCOST_ID rule is excluded too, matching
            // what CalcRuleListPlugin hides from the list.
            if ("aca".equals(appId)) {
                ids.add(PriceRuleConstants.PUR_STDCOST_ID);
            }
            if (!ids.isEmpty()) {
                filters.add(new QFilter("id", "not in", ids));
            }
            // Only rules with bindbill "A" are offered for purpricesentry; the other three pickers
            // use "B", "C" and "D".
            filters.add(new QFilter("bindbill", "=", "A"));
        });

        BasedataEdit seResRule = this.getControl("seresrule");
        // Same pattern for selfresourceentry, using SELFRES_STDCOST_ID and bindbill "B".
        seResRule.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("selfresourceentry");
            Set<Long> ids = new HashSet<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject obj = dynamicObject.getDynamicObject("seresrule");
                if (obj != null) {
                    ids.add(obj.getLong("id"));
                }
            }
            if ("aca".equals(appId)) {
                ids.add(PriceRuleConstants.SELFRES_STDCOST_ID);
            }
            if (!ids.isEmpty()) {
                filters.add(new QFilter("id", "not in", ids));
            }
            filters.add(new QFilter("bindbill", "=", "B"));
        });

        BasedataEdit outResRule = this.getControl("outresrule");
        // Same pattern for outresourceentry, using OUTRES_STDCOST_ID and bindbill "C".
        outResRule.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("outresourceentry");
            Set<Long> ids = new HashSet<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject obj = dynamicObject.getDynamicObject("outresrule");
                if (obj != null) {
                    ids.add(obj.getLong("id"));
                }
            }
            if ("aca".equals(appId)) {
                ids.add(PriceRuleConstants.OUTRES_STDCOST_ID);
            }
            if (!ids.isEmpty()) {
                filters.add(new QFilter("id", "not in", ids));
            }
            filters.add(new QFilter("bindbill", "=", "C"));
        });

        BasedataEdit outPriRule = this.getControl("outprirule");
        // Same pattern for outpriceentry, using OUTPRI_STDCOST_ID and bindbill "D".
        outPriRule.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("outpriceentry");
            Set<Long> ids = new HashSet<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject obj = dynamicObject.getDynamicObject("outprirule");
                if (obj != null) {
                    ids.add(obj.getLong("id"));
                }
            }
            if ("aca".equals(appId)) {
                ids.add(PriceRuleConstants.OUTPRI_STDCOST_ID);
            }
            if (!CadEmptyUtils.isEmpty(ids)) {
                filters.add(new QFilter("id", "not in", ids));
            }
            filters.add(new QFilter("bindbill", "=", "D"));
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("save".equals(opKey)) {
            // A set "confirmCopy" key means the user has already answered Yes, so the check is
            // skipped and the save goes ahead.
            if (this.getPageCache().get("confirmCopy") == null) {
                // 先查看该成本类型下有默认方案，弹出提示框选择是否覆盖
                long costType = this.getModel().getDataEntity().getLong("costtype.id");
                boolean flag = this.getModel().getDataEntity().getBoolean("default");
                // The check runs only when the plan is marked default and its cost type id passes
                // CadEmptyUtils' emptiness check.
                if (!CadEmptyUtils.isEmpty(Long.valueOf(costType)) && flag) {
                    QFilter filter = new QFilter("costtype", "=", costType);
                    filter.and("default", "=", true);
                    // The plan itself is excluded by id, so re-saving a plan that is already the
                    // default finds no conflict.
                    filter.and("id", "!=", this.getModel().getDataEntity().getLong("id"));
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_calcruleplan", "id,name,number",
                            new QFilter[] { filter });
                    if (dynamicObject != null) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmCopy", this);

                        String confirmTip = ResManager.loadKDString("当前成本类型下已经有默认方案，是否将当前选中方案设为默认方案？",
                                "CalcRulePlanEditPlugin_0", "macc-cad-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        // The current save is cancelled; confirmCallBack starts it again if the
                        // user answers Yes.
                        e.setCancel(true);
                        // "confirmCopy" lets the restarted save skip this check, and "invalid"
                        // tells afterDoOperation which plan to clear the default flag on.
                        this.getPageCache().put("confirmCopy", "true");

                        this.getPageCache().put("invalid", dynamicObject.getString("id"));
                        return;
                    }
                }
            }
            // The key is removed on every save that goes ahead, including the restarted one, so
            // the next save checks again.
            this.getPageCache().remove("confirmCopy");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "confirmCopy":
                // Yes starts save again, which gets past beforeDoOperation because "confirmCopy"
                // is set. No clears both keys, so no plan loses its default flag and the next save
                // asks again.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.getView().invokeOperation("save", OperateOption.create());
                } else {
                    this.getPageCache().remove("confirmCopy");
                    this.getPageCache().remove("invalid");
                }
                break;
            default:
                break;
        }
    }

}
