/*
 * List page for plan cost settings: the constructor names org as the org field for the base list
 * plugin, and any filter-panel picker whose field name starts with org is limited to the
 * accounting orgs the user may use for this bill entity in the current app.
 */
package kd.macc.cad.formplugin.syssetting;

import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.formplugin.costobject.BaseCostObjectListPlugin;

public class PlanCostSettingList extends BaseCostObjectListPlugin {

    public PlanCostSettingList(){
        this.ORG_FIELD="org";
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String fieldName = e.getFieldName();
        if (fieldName.startsWith("org")){
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
            e.getQfilters().add(new QFilter("id", "in", hasPermAccountOrgIds));
        }
    }
}
