/*
 * Checks the posting date chosen in a dialog before the confirm operation runs. beforeDoOperation
 * reads the beginDate custom parameter from the show parameters and turns it into a Date. On
 * confirm it either cancels with an error, when bizdate is earlier, or returns bizdate to the
 * parent and closes the view. On cancel it only closes the view.
 */
package kd.macc.cad.formplugin.yieldcollection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *
 * @ClassName: PlanOutBizDateModifyPlugin
 * @Description: 记账日期修改插件，确认时校验日期不早于传入的开始日期并返回给父页面
 */
public class PlanOutBizDateModifyPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(PlanOutBizDateModifyPlugin.class);

    /**
     * Runs for every operation on this form; only the confirm and cancel keys act, and all other
     * keys pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        Object beginDate = this.getView().getFormShowParameter().getCustomParam("beginDate");
        // A text beginDate must follow a four-digit year, two-digit month, two-digit day pattern
        // joined by hyphens.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // The caller passes a Date (a Long once serialised); a text beginDate is parsed before
            // the switch, so an unparsable one blocks cancel as well as confirm.
            Date date = beginDate instanceof String ? sdf.parse((String) beginDate) : TypeUtils.castToDate(beginDate);
            switch (operateKey) {
                case "confirm":
                    Date bizDate = (Date) this.getModel().getValue("bizdate");
                    // compareTo below zero means strictly earlier, so a bizdate equal to beginDate
                    // is accepted.
                    if (bizDate.compareTo(date) < 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u8bb0\u8d26\u65e5\u671f\u53ea\u80fd\u4fee\u6539\u4e3a\u6838\u7b97\u7ec4\u7ec7\u5df2\u542f\u7528\u7684\u8d26\u7c3f\u5f53\u524d\u671f\u95f4\u5f00\u59cb\u65e5\u671f\u53ca\u4ee5\u540e\u65e5\u671f\u3002", "PlanOutBizDateModifyPlugin_0", "macc-cad-formplugin", new Object[0]));
                        // Cancelling stops the confirm operation from running after this handler,
                        // and the dialog stays open for correction.
                        e.setCancel(true);
                    } else {
                        // The date is handed to the opener before the view closes.
                        this.getView().returnDataToParent(bizDate);
                        this.getView().close();
                    }
                    break;
                case "cancel":
                    this.getView().close();
                    break;
            }
        } catch (ParseException parseException) {
            // A failed parse is only logged and reported; the operation is not cancelled here.
            logger.error("\u65e5\u671f\u8f6c\u6362\u683c\u5f0f\u5931\u8d25\uff1a", parseException);
            this.getView().showErrorNotification(ResManager.loadKDString("\u65e5\u671f\u8f6c\u6362\u683c\u5f0f\u5931\u8d25\u3002", "PlanOutBizDateModifyPlugin_1", "macc-cad-formplugin", new Object[0]));
        }
    }
}
