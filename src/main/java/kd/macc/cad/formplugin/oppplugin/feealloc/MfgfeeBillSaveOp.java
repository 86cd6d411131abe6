/*
 * Runs save and submit checks on manufacturing fee bills, then normalizes each bill before the
 * save transaction. onPreparePropertys loads the fields that the validator and
 * beforeExecuteOperationTransaction read. The anonymous validator checks four things on each bill:
 * whether the allocation type needs a cost center, the amount for bills from the "aca" source
 * system, whether the cost center duty matches the allocation type, and whether the user may use
 * the production org. beforeExecuteOperationTransaction then clears cost object and outsource type
 * fields that the allocation type does not allow. It also swaps each expense item id for its
 * master id.
 */
package kd.macc.cad.formplugin.oppplugin.feealloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造费用单保存操作
 */
public class MfgfeeBillSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 加载校验及处理所需的字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded with the bills, so the validator and the pre-transaction
        // step can read them; removing one leaves its value unloaded for those checks.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("currency");
        fieldKeys.add("expenseitem");
        fieldKeys.add("period");
        fieldKeys.add("amount");
        fieldKeys.add("totalamount");
        fieldKeys.add("srcsys");
        fieldKeys.add("costcenter");
        fieldKeys.add("productgroup");
        fieldKeys.add("allocmold");
        fieldKeys.add("source");
        fieldKeys.add("manuorg");
        fieldKeys.add("seq");
        fieldKeys.add("costobject");
        fieldKeys.add("outsourcetype");
        fieldKeys.add("isoutsource");
    }

    /**
     * 增加校验
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override public void validate() {
                // The failure prefix passed to the checks depends on the operation: "submit" gets
                // the submit-failed text, and any other key keeps the save-failed text.
                String operateKey = getOperateKey();
                String tip = ResManager.loadKDString("保存失败。", "MfgfeeBillSaveOp_0", "macc-cad-formplugin",
                    new Object[0]);
                if ("submit".equals(operateKey)) {
                    tip = ResManager.loadKDString("提交失败。", "MfgfeeBillSaveOp_1", "macc-cad-formplugin",
                        new Object[0]);
                }
                // 组织职能编码的集合
                List<String> orgdutySet = new ArrayList<>();
                // 基本生产编码
                orgdutySet.add("4");
                // 辅助生产编码
                orgdutySet.add("5");
                // Every bill is run through all four checks, so a single bill can collect several
                // error messages.
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    checkAllocMold(dataEntity, tip);
                    checkAmount(dataEntity, tip);
                    checkAllocMoldMatchCostCenter(dataEntity, orgdutySet);
                    // 核算组织和生产组织，用户是否有对应的权限
                    checkOrgAndManuOrg(dataEntity, tip);
                }
            }

            // Needs a non-empty allocation type and a cost center, otherwise it returns without an
            // error, leaving the missing cost center case to checkAllocMold. The pairs that pass
            // are duty "4" with "C", duty "5" with "B", and "A" with any duty outside {"4","5"}.
            private void checkAllocMoldMatchCostCenter(ExtendedDataEntity dataEntity, List<String> orgdutySet) {
                DynamicObject mfgFee = dataEntity.getDataEntity();
                if (mfgFee == null) {
                    return;
                }
                String allocMold = mfgFee.getString("allocmold");
                if (StringUtils.isEmpty(allocMold)) {
                    return;
                }
                DynamicObject costCenter = mfgFee.getDynamicObject("costcenter");
                if (costCenter == null) {
                    return;
                }
                // The duty code is read through the cost center's orgduty reference; a null code
                // is not in orgdutySet, so it passes only with type "A".
                String orgduty = costCenter.getString("orgduty.number");
                DynamicObject productGroup = mfgFee.getDynamicObject("productgroup");
                // 是否允许产品组
                if ((!"4".equals(orgduty)) && (productGroup != null)) {
                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("单据头成本中心不为基本生产类型但设置了产品组。", "MfgfeeBillSaveOp_11",
                            "macc-cad-formplugin", new Object[0]));
                }
                if ("4".equals(orgduty) && "C".equals(allocMold)) {
                    return;
                }
                if ("5".equals(orgduty) && "B".equals(allocMold)) {
                    return;
                }
                // For example, duty "4" with type "B" fails all three returns and falls through to
                // the mismatch error.
                if (!orgdutySet.contains(orgduty) && "A".equals(allocMold)) {
                    return;
                }
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("单据头成本中心类型和分配类型不匹配。", "MfgfeeBillSaveOp_2",
                        "macc-cad-formplugin", new Object[0]));
            }

            // Only bills whose source system number is "aca" (any case) are checked. The error is
            // added when the total is not above zero.
            private void checkAmount(ExtendedDataEntity dataEntity, String tip) {
                DynamicObject mfgFee = dataEntity.getDataEntity();
                String srcSysNum = mfgFee.getString("srcsys.number");
                BigDecimal totalAmount = mfgFee.getBigDecimal("totalamount");
                if ("aca".equalsIgnoreCase(srcSysNum) && BigDecimal.ZERO.compareTo(totalAmount) >= 0) {
                    // The localized text has a %s slot that is filled with tip, so one message key
                    // serves both save and submit.
                    addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("%s手工新增时需要满足：费用金额>0。", "MfgfeeBillSaveOp_7",
                            "macc-cad-formplugin", new Object[0]), tip));
                }
            }

            // Only types "B" and "C" need a cost center; "A" or any other value passes this check
            // even without one.
            private void checkAllocMold(ExtendedDataEntity dataEntity, String tip) {
                DynamicObject mfgFee = dataEntity.getDataEntity();
                String allocMold = mfgFee.getString("allocmold");
                if (StringUtils.isEmpty(allocMold)) {
                    return;
                }
                DynamicObject costCenter = mfgFee.getDynamicObject("costcenter");
                if (costCenter == null) {
                    switch (allocMold) {
                        case "B":
                            addErrorMessage(dataEntity,
                                String.format(
                                    ResManager.loadKDString("%s当前分配类型为辅助生产分配，成本中心必录。", "MfgfeeBillSaveOp_8",
                                        "macc-cad-formplugin", new Object[0]),
                                    tip));
                            break;
                        case "C":
                            addErrorMessage(dataEntity,
                                String.format(
                                    ResManager.loadKDString("%s当前分配类型为基本生产分配，成本中心必录。", "MfgfeeBillSaveOp_9",
                                        "macc-cad-formplugin", new Object[0]),
                                    tip));
                            break;
                        default:
                    }
                }
            }

            /**
             * 检查核算组织和生产组织
             * @param dataEntity
             */
            private void checkOrgAndManuOrg(ExtendedDataEntity dataEntity, String tip) {
                // 核算组织
                long org = dataEntity.getDataEntity().getLong("org.id");

                // 生产组织
                long manuOrg = dataEntity.getDataEntity().getLong("manuorg.id");
                String appNum = dataEntity.getDataEntity().getString("appnum");
                // Permitted production orgs are looked up by the accounting org, the
                // "cad_mfgfeebill" form and the bill's app number.
                List<Long> userHasPermManuorgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, "cad_mfgfeebill", appNum);
                // Adding 0 lets a bill whose manuorg id is 0 pass the permission check.
                userHasPermManuorgs.add(0L);
                if (!userHasPermManuorgs.contains(manuOrg)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请检查：1.录入的生产组织是否具有生产职能；2.核算组织是否与生产组织存在委托关系；3.是否具有录入生产组织的权限。",
                        "MfgfeeBillSaveOp_10", "macc-cad-formplugin", new Object[0]), tip));
                }
            }
        });
        // The base handler runs after this validator has been added to the list.
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // All expense item ids are collected first, so the master ids come from one batch lookup
        // rather than one call per bill. Duplicate ids are not removed.
        DynamicObject[] datas = e.getDataEntities();
        List<Long> expenseitemIdList = new ArrayList<>(16);
        for (DynamicObject data : datas) {
            long expenseitemId = data.getLong("expenseitem.id");
            expenseitemIdList.add(expenseitemId);
        }
        Map<Long, Long> expenseitemMap = MfgfeeBillImportHelper.expenseitemIdToMasterId(expenseitemIdList);
        for (DynamicObject data : datas) {
            DynamicObject costobject = (DynamicObject)data.get("costobject");
            String allocmold = data.getString("allocmold");
            // Only type "C" keeps a cost object. It keeps the outsource type only when that cost
            // object is flagged isoutsource; for example, a non-outsourced cost object keeps the
            // cost object but loses the outsource type.
            if ("C".equals(allocmold)) {// 分配类型为基本生产分配时，按成本对象是否委外处理委外类型
                if (costobject != null) {
                    boolean isoutsource = costobject.getBoolean("isoutsource");
                    if (!isoutsource) {// 成本对象不为委外时，委外类型为空
                        data.set("outsourcetype", null);
                    }
                } else {
                    data.set("outsourcetype", null);
                }
            } else {// 非基本生产分配，清空成本对象、委外类型
                data.set("costobject", null);
                data.set("outsourcetype", null);
            }
            // 设置费用项目
            Long expenseitemMasterId = expenseitemMap.get(data.getLong("expenseitem.id"));
            if (!CadEmptyUtils.isEmpty(expenseitemMasterId)) {
                data.set("expenseitem_id", expenseitemMasterId);
            }
        }

    }
}
