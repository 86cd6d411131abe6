/*
 * Base edit plugin for plan fee allocation bills; it builds the allocation import parameter from
 * the bill header, and subclasses may override that builder.
 */
package kd.macc.cad.formplugin.planfeealloc;

import kd.bos.bill.AbstractBillPlugIn;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

/**
 * 计划费用分摊单编辑插件基类
 *
 */
public class PlanFeeAllocBaseEditPlugin extends AbstractBillPlugIn {

    /**
     * 获取参数
     *
     * @return
     */
    protected MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(getModel().getDataEntity().getLong("period.id"));
        param.setAppnum(getModel().getDataEntity().getString("appnum"));
        param.setPlanscheme(getModel().getDataEntity().getLong("planscheme.id"));
        Long manuorg = getModel().getDataEntity().getLong("manuorg.id");
        // A manuorg id of 0 turns factory mode off. No production org list or cost center ids are
        // set here, even when factory mode is on.
        if (manuorg == 0) {
            param.setEnableFactory(false);
        } else {
            // 开启了多工厂
            param.setEnableFactory(true);
        }
        param.setEntityType(getView().getEntityId());
        return param;
    }

}
