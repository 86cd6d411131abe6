/*
 * Read-only detail form for one allocation report entry. initialize points the bill at the entryId
 * custom param and forces view mode. Before binding, the sub cost center number and name columns
 * are shown only if some row has a sub cost center, and for taskname "9" the starttime caption is
 * changed.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <p>描述：分配报告明细表单插件
 */
public class MfgAllocReportDetailEditPlugin extends AbstractFormPlugin {

    private Log logger = LogFactory.getLog(MfgAllocReportDetailEditPlugin.class);

    @Override
    public void initialize() {
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        Long entryId = (Long) this.getView().getFormShowParameter().getCustomParam("entryId");
        // A null or zero entryId leaves the show parameter unchanged and skips super.initialize.
        if (entryId == null || entryId == 0) {
            return;
        }
        param.setPkId(entryId);
        param.setStatus(OperationStatus.VIEW);
        super.initialize();
    }

    /**
     * 依据分录中下级成本中心是否有值设置其列的可见性
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection dynCols = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        boolean flag = false;
        IDataEntityProperty property = this.getModel().getProperty("subcostcenternum");
        // If the form has no subcostcenternum field, both the visibility step and the caption step
        // are skipped.
        if (property == null) {
            return;
        }
        // One row with a non-empty sub cost center id is enough to show both columns; if every id
        // is empty or zero, both stay hidden.
        for (DynamicObject dyn : dynCols) {
            Long costobject = dyn.getLong("subcostcenternum.id");
            if (!CadEmptyUtils.isEmpty(costobject)) {
                flag = true;
            }
        }
        this.getView().setVisible(flag, new String[]{"subcostcenternum"});
        this.getView().setVisible(flag, new String[]{"subcostcentername"});
        String taskname = null;
        // If reading taskname throws, the error is logged, taskname stays null and the caption is
        // unchanged.
        try {
            taskname = (String) this.getView().getFormShowParameter().getCustomParam("taskname");
        } catch (Exception ex) {
            logger.error("taskname not found", ex);
        }
        if ("9".equals(taskname)) {
            DateTimeEdit starttime = this.getControl("starttime");
            starttime.setCaption(new LocaleString(ResManager.loadKDString("计算时间", "MfgAllocReportDetailEditPlugin_0", "macc-cad-formplugin", new Object[0])));
        }
    }


}
