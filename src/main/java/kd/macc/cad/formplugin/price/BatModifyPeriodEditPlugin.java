/*
 * A dialog that lets the user pick an effective period and hands it back to the form that opened
 * it. At listener registration it hooks the "sure" button and narrows the period picker to ids
 * from CostUpdateHelper. The opener's custom parameters decide the source of those ids: operatekey
 * "updateapply" uses the targgetCostType parameter, and any other key uses the org and costaccount
 * parameters. On "sure" the chosen period id and the operatekey are returned to the parent and the
 * dialog closes.
 */
package kd.macc.cad.formplugin.price;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.CostUpdateHelper;

/**
 * 批量修改提交
 */
public class BatModifyPeriodEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"sure"});
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The opener's operatekey picks the branch: "updateapply" restricts periods by
                // target cost type, and any other value, null included, restricts them by org and
                // cost account.
                Object operateKey = getView().getFormShowParameter().getCustomParam("operatekey");
                if ("updateapply".equals(operateKey)){
                    Object targgetCostType = getView().getFormShowParameter().getCustomParam("targgetCostType");
                    // The targgetCostType parameter must be present and numeric, since it is read
                    // through toString and Long.parseLong.
                    List<Long> ids = CostUpdateHelper.getPeriodIds(Long.valueOf(Long.parseLong(targgetCostType.toString())));
                    QFilter filter;
                    // When no period id is allowed, a filter on id -1 is added so the picker is
                    // still restricted rather than left showing every period.
                    if (ids.isEmpty()){
                        filter = new QFilter("id", QCP.equals, -1L);
                    }else {
                        filter = new QFilter("id", QCP.in, ids);
                    }
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                            .getQFilters().add(filter);
                }else {
                    Object org = getView().getFormShowParameter().getCustomParam("org");
                    // Without an org parameter no filter is added, and the picker opens with its
                    // unrestricted period list.
                    if (org == null) {
                        return;
                    }
                    // The costaccount parameter is cast straight to Long, so the opener must pass
                    // it as a Long or null.
                    Long costAccountId = (Long)getView().getFormShowParameter().getCustomParam("costaccount");
                    List<Long> ids = CostUpdateHelper.getPeriodIds(Long.valueOf(Long.parseLong(
                            org.toString())),costAccountId);
                    QFilter filter;
                    if (ids.isEmpty()){
                        filter = new QFilter("id", QCP.equals, -1L);
                    }else {
                        filter = new QFilter("id", QCP.in, ids);
                    }
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                            .getQFilters().add( filter );
                }
            }
        });


    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the "sure" button is registered in registerListener, but the key is checked so
        // other click sources pass through.
        if ("sure".equals(((Button) evt.getSource()).getKey())) {
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            // With no period chosen the dialog shows a tip and stays open, so nothing is returned
            // to the parent.
            if (period == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择“生效期间”。", "BatModifyPeriodEditPlugin_0",
                                        "macc-cad-formplugin", new Object[0]));
                return;
            } else {
                // The parent receives two entries: the opener's own operatekey echoed back, so it
                // can tell which action asked, and the chosen period's id under "periodid".
                Map<String, Object> returns = new HashMap<String, Object>(3);
                returns.put("operatekey", this.getView().getFormShowParameter().getCustomParam("operatekey"));
                returns.put("periodid", period.getLong("id"));
                this.getView().returnDataToParent(returns);
                // The data is handed to the parent before the dialog closes.
                this.getView().close();

            }

        }
    }

}
