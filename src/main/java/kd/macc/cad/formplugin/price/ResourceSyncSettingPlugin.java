/*
 * A dialog for choosing the target cost types that data is synchronised to from a source cost type
 * passed in by the caller. When new data is created, the source is taken from the costtype custom
 * parameter. The target picker is narrowed because this plugin is registered as its F7 listener,
 * and the confirm operation hands the chosen values back to the parent and closes the dialog.
 */
package kd.macc.cad.formplugin.price;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.cad.common.helper.CostTypeHelper;

/**
 * 资料同步设置：选择同步的目标成本类型
 */
public class ResourceSyncSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final BasedataEdit targetCostTypeEdit = (BasedataEdit) this.getView().getControl("targetcosttype");
        // Registering here makes beforeF7Select run whenever the targetcosttype lookup list is
        // opened.
        targetCostTypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The costtype custom parameter is cast to String, so the caller must pass it as a string.
        String costType = (String) this.getView().getFormShowParameter().getShowParameter().getCustomParam("costtype");
        this.getModel().setValue("srccosttype", costType);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        if (operateKey.equals("confirm")) {
            DynamicObjectCollection targetcosttype = (DynamicObjectCollection) this.getModel().getValue("targetcosttype");
            // An empty selection shows an error and leaves the dialog open; nothing is returned to
            // the parent.
            if (CollectionUtils.isEmpty(targetcosttype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("目标成本类型不能为空。", "ResourceSyncSettingPlugin_0", "macc-cad-formplugin", new Object[0]));
                return;
            }
            List<Object> ids = new ArrayList();
            for (DynamicObject target : targetcosttype) {
                // The property at index 2 of each selected row is collected, in selection order,
                // into the list returned to the parent.
                ids.add(target.get(2));
            }
            this.getView().returnDataToParent(ids);
            this.getView().close();
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
        switch (name) {
            case "targetcosttype":
                // 目标成本类型
                DynamicObject srccosttype = (DynamicObject) this.getModel().getValue("srccosttype");
                // Filters are added only when a source cost type is set; otherwise the list opens
                // without these restrictions.
                if (srccosttype != null) {
                    QFilter currencyFilter = new QFilter("currency", "=", srccosttype.get("currency.id"));   // 币种一致
                    QFilter idFilter = new QFilter("id", "!=", srccosttype.get("id"));                        // 不包含自己
                    lsp.getListFilterParameter().getQFilters().add(currencyFilter);
                    lsp.getListFilterParameter().getQFilters().add(idFilter);
                    // All four filters are appended to the list's existing filters, so a candidate
                    // must satisfy every one of them.
                    lsp.getListFilterParameter().getQFilters().add(CostTypeHelper.getScaCostType());
                    lsp.getListFilterParameter().getQFilters().add(new QFilter("type", "=", "0"));// 成本类型状态
                }
                break;
        }
    }
}
