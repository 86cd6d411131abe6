/*
 * Adds a confirmation step to the delete button of a record form. When the user confirms, the
 * records are removed through StdCalculateHelper using the current entity's id, and the form
 * closes.
 */
package kd.macc.cad.formplugin.calc;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.macc.cad.common.helper.StdCalculateHelper;

public class CadStdCalcRecordEditPlugin extends AbstractBillPlugIn {
    public CadStdCalcRecordEditPlugin() {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // The prompt warns that the related BOM tree records are deleted along with this one.
        if ("bar_delete".equals(itemKey)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmClose", this);
            String confirmTip =
                    ResManager.loadKDString("删除该物料维度下的档案，会同步删除其关联BOM树下所有物料维度档案，是否继续？", "CadStdCalcRecordEditPlugin_0", "macc-cad-formplugin", new Object[0]);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);

        }
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes on this prompt deletes; Cancel leaves the record and the form as they are.
        if ("confirmClose".equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            long id = this.getModel().getDataEntity().getLong("id");
            Object[] primaryKeys = {id};
            StdCalculateHelper.deleteResultRecordDatas(primaryKeys);
            this.getView().close();
        }
    }
}
