/*
 * Narrows the calculation-rule list by adding id exclusions to the list's query filters each time
 * the filter is set.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.Arrays;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.PriceRuleConstants;

/**
 * calculate rule list plugin
 *
 */
public class CalcRuleListPlugin extends AbstractListPlugin {

    protected FilterContainerInitArgs filterContainerInitArgs = null;

    @Override
    public void setFilter(SetFilterEvent e) {
        // The inherited filter setup runs first; the exclusions below are appended to the same
        // QFilter list.
        super.setFilter(e);

        // In the "aca" application the four *_STDCOST_ID rules are hidden as well;
        // CalcRulePlanEditPlugin hides the matching rule from each entry's picker in that
        // application.
        if ("aca".equals(getView().getFormShowParameter().getAppId())) {
            e.getQFilters().add(new QFilter("id", "not in",
                    Arrays.asList(PriceRuleConstants.PUR_STDCOST_ID, PriceRuleConstants.SELFRES_STDCOST_ID,
                            PriceRuleConstants.OUTRES_STDCOST_ID, PriceRuleConstants.OUTPRI_STDCOST_ID)));
        }

        // 过滤出不使用的规则
        e.getQFilters()
                .add(new QFilter("id", "not in",
                        Arrays.asList(PriceRuleConstants.OUTRES_RATE_ID, PriceRuleConstants.OUTRES_ORDER_ID,
                                PriceRuleConstants.OUTRES_CONTRACT_ID, PriceRuleConstants.OUTPRI_ORDER_ID,
                                PriceRuleConstants.OUTPRI_CONTRACT_ID)));
    }

}
