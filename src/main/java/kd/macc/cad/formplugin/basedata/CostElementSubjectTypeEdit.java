/*
 * Edit form for cost element to subject type mappings. Before binding, it prefills the cost type
 * from the parent view's "costtype" page cache entry, which the list plugin writes on search. When
 * listeners are registered, it attaches selection filters to three fields. The cost type field is
 * limited to the types returned by CostTypeHelper.getCostType(1). The subject type and element
 * selectors drop values already used in the entry rows and offer only records with status C that
 * are enabled.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostElementSubjectTypeEdit extends AbstractBillPlugIn {
    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Filters are attached here so they are in place before any selector can open.
        this.initF7Filter();
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A form with no parent view, or a parent with no cached cost type, keeps its own default.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String costType = parentView.getPageCache().get("costtype");
            if (!CadEmptyUtils.isEmpty(costType)) {
                // The cached value is a string id, so it is parsed to a long before setting the
                // field.
                getModel().setValue("costtype", Long.parseLong(costType));
            }
        }
    }

    /**
     * 成本类型、科目类型、成本要素F7过滤
     */
    private void initF7Filter() {
        BasedataEdit costTypeInput = this.getControl("costtype");
        costTypeInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject[] costTypes = CostTypeHelper.getCostType(1);
            List<Long> ids = new ArrayList(16);
            for (DynamicObject costType : costTypes) {
                ids.add(costType.getLong("id"));
            }
            // If no cost types come back, no id filter is added and the selector is left
            // unrestricted.
            if (!ids.isEmpty()) {
                qFilters.add(new QFilter("id", "in", ids));
            }
        });
        MulBasedataEdit subjectType = this.getControl("subjecttype");
        subjectType.addBeforeF7SelectListener(evt ->{
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Scans every entry row, so a subject type chosen in any row is hidden from the next
            // pick.
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            Set<Long> ids = new HashSet(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection obj = dynamicObject.getDynamicObjectCollection("subjecttype");
                for (DynamicObject object : obj) {
                    // The multi-select field stores wrapper rows; the master id of each selected
                    // base record is what is excluded.
                    ids.add(object.getDynamicObject("fbasedataid").getLong("masterid"));
                }
            }
            if (!ids.isEmpty()){
                // Excluded values are matched against id, while status C and enable 1 are required
                // in every case.
                qFilters.add(new QFilter("id", "not in", ids));
            }
            qFilters.add(new QFilter("status", "=", "C"));
            qFilters.add(new QFilter("enable", "=", "1"));
        } );

        BasedataEdit element = this.getControl("element");
        element.addBeforeF7SelectListener(evt ->{
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            Set<Long> ids = new HashSet(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject obj = dynamicObject.getDynamicObject("element");
                // Rows without an element are skipped, so blank rows exclude nothing.
                if (obj != null){
                    ids.add(obj.getLong("id"));
                }
            }
            if (!ids.isEmpty()){
                qFilters.add(new QFilter("id", "not in", ids));
            }
            qFilters.add(new QFilter("status", "=", "C"));
            qFilters.add(new QFilter("enable", "=", "1"));
        } );
    }
}
