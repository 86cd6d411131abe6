/*
 * Checks the list view's new action and passes the list's current selection to the bill it opens.
 * Before new runs, it marks the form's operate parameter and cancels with a tip if the page cache
 * lacks an accounting org or a cost book. Before a bill is shown, it sends the selected org id and
 * the cached cost book as custom parameters. The org and costaccount cache entries are only read
 * here.
 */
package kd.macc.cad.formplugin.resourcerate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.planfeealloc.PlanOrgAndCostAccountListPlugin;

public class PlanSchemeList extends PlanOrgAndCostAccountListPlugin {

    private static final Log logger = LogFactory.getLog(PlanSchemeList.class);

    private FilterContainerInitArgs filterContainerInitArgs = null;
    private volatile boolean orgClick = false;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Only new is checked; save and every other operation pass through unchanged.
        switch (operateKey) {
            case "new":
                this.checkNullField(e);
                break;
            case "save":
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long orgId = getSelectOrgId(ORG_FIELD);
        // A null selection is sent as an empty string rather than the text "null".
        e.getParameter().setCustomParam("org", orgId == null ? "" : String.valueOf(orgId));
        e.getParameter().setCustomParam("costaccount", this.getPageCache().get("costaccount"));
    }

    private void checkNullField(BeforeDoOperationEventArgs e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The operate flag is set before validation, so it stays new even when the action is then
        // cancelled.
        fsp.setCustomParam("operate","new");

        boolean hasNullValue = this.existNullField();
        if (hasNullValue) {
            e.setCancel(true);
            return;
        }

    }

    private boolean existNullField() {
        /* #region 校验核算组织、成本账簿值 */
        String org = this.getPageCache().get("org");
        if (CadEmptyUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。","PlanSchemeList_0","macc-cad-formplugin"));
            return true;
        }

        String costaccount = this.getPageCache().get("costaccount");
        if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。","PlanSchemeList_1","macc-cad-formplugin"));
            return true;
        }

        logger.info("checkOrgAndCostAccount accountorgId==>{},costaccountId ==>{}", org, costaccount);

        return false;
    }

}
