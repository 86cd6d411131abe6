/*
 * Edits a cost center selection and a minimum and maximum rate, and returns them to the calling
 * form as Scafinwizard JSON. beforeBindData loads the caller's "defaultparam" into the
 * "costcenter" multi-select and the "minrate" and "maxrate" fields. Clicking "btnok" runs
 * returnDataToParent, which rebuilds the object from those fields, returns it and closes the form.
 */
package kd.macc.cad.formplugin.settle;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.business.settle.model.Scafinwizard;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.ObjectUtils;

public class FinwizardPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            returnDataToParent();
        }
    }

    /**
     * 数据绑定前，给界面加载初始值
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object defaultparam = this.getView().getFormShowParameter().getCustomParam("defaultparam");
        if (ObjectUtils.isNotEmpty(defaultparam)) {
            Scafinwizard scafinwizard = (Scafinwizard) SerializationUtils.fromJsonString((String) defaultparam,
                    Scafinwizard.class);
            // 默认加载成本中心
            Set<Long> costcenter = scafinwizard.getCostcenter();
            // The stored ID set is passed to the field as an array, giving the default cost center
            // selection.
            Object[] objects = costcenter.toArray();
            this.getModel().setValue("costcenter",objects);
            this.getModel().setValue("minrate",scafinwizard.getMinrate());
            this.getModel().setValue("maxrate",scafinwizard.getMaxrate());

            // hideflag is only checked when a defaultparam was passed; a missing or false flag
            // leaves OK and Cancel visible.
            Boolean hideflag = (Boolean)this.getView().getFormShowParameter().getCustomParam("hideflag");
            if (hideflag != null && hideflag) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"btnok"});
            }
        }
    }

    private void returnDataToParent() {
        Scafinwizard scafinwizard = new Scafinwizard();
        // Cost centers go back as master IDs collected from the selection, and the two rates are
        // cast to BigDecimal straight from the fields.
        scafinwizard.setCostcenter(this.getCostCenterSet());
        scafinwizard.setMinrate((BigDecimal) this.getModel().getValue("minrate"));
        scafinwizard.setMaxrate((BigDecimal) this.getModel().getValue("maxrate"));
        String filterString = SerializationUtils.toJsonString(scafinwizard);
        this.getView().returnDataToParent(filterString);
        this.getView().close();
    }

    /**
     * 获取成本中心集合
     */
    private Set<Long> getCostCenterSet() {
        // Each row of the multi-select collection holds the chosen record under "fbasedataid", and
        // its "masterid" is collected. The HashSet collapses repeated master IDs, and an empty
        // selection returns an empty set.
        Set<Long> costCenterSet = Sets.newHashSet();
        DynamicObjectCollection costCenters = (DynamicObjectCollection)this.getModel().getValue("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenters)) {
            for(DynamicObject row : costCenters) {
                DynamicObject costcenter = row.getDynamicObject("fbasedataid");
                costCenterSet.add(costcenter.getLong("masterid"));
            }
        }
        return costCenterSet;
    }
}
