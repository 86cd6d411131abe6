package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Collection configurations (cad_costcollectconfig): for an org (org), the bill they fill
 * (costbill), the source bill they read (sourcebill), the cost-calculation dimension they serve
 * (costcalcdimension), the app (appnum, none: every app) and the field map (fieldmapentity:
 * costfield <- sourcefield, paths of the source's entry sourceentry).
 */
public class CommonCollConfigService {

    /** The configurations of the org that fill the bill for those dimensions (all of the org's when null). */
    public static List<DynamicObject> getCollConfigs(Long orgId, Object costCenterId, Set<Long> calDimensionIds,
                                                     String entityId, String appId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("costbill", "=", entityId));
        if (calDimensionIds != null) {
            filter.and(new QFilter("costcalcdimension", "in", calDimensionIds));
        }
        if (appId != null) {
            filter.and(new QFilter("appnum", "=", appId).or(QFilter.isNull("appnum")));
        }
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("cad_costcollectconfig",
                "org,costbill,sourcebill,sourceentry,costcalcdimension,appnum,fieldmapentity", new QFilter[]{filter})));
    }

    /*
     * Presets (cad_collconfigpreset): for a cost bill (costbill) filled from a source bill (sourcebill,
     * none: the cost bill's own fields), a calculation method (calmethod), dimension (dimension) and
     * app (appnum) - none meaning any - the mapped fields (fieldentry: costfield, costfieldname,
     * sourcefield, sourcefieldname), the cost-object rule fields (ruleentry: costobjfield,
     * srcbillfield, srcbillname) and the source filter (filter, FilterCondition JSON).
     */
    private static QFilter[] presetFilters(String costBill, String srcBill, String calMethod, Long dimensionId, String appId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("costbill", "=", costBill));
        filters.add(srcBill == null ? QFilter.isNull("sourcebill") : new QFilter("sourcebill", "=", srcBill));
        filters.add(new QFilter("calmethod", "=", calMethod).or(QFilter.isNull("calmethod")));
        if (dimensionId != null) {
            filters.add(new QFilter("dimension", "=", dimensionId).or(QFilter.isNull("dimension")));
        }
        filters.add(new QFilter("appnum", "=", appId).or(QFilter.isNull("appnum")));
        return filters.toArray(new QFilter[0]);
    }

    /** Preset pairs of cost and source field for the source bill; rows of costfieldname, costfield, sourcefieldname, sourcefield. */
    public static DynamicObjectCollection getPresetCostSourceFields(String costBill, String srcBill, String calMethod,
                                                                   Long dimensionId, String appId) {
        QFilter[] filters = presetFilters(costBill, srcBill, calMethod, dimensionId, appId);
        filters = Arrays.copyOf(filters, filters.length + 1);
        filters[filters.length - 1] = QFilter.isNotNull("fieldentry.sourcefield");
        return QueryServiceHelper.query("cad_collconfigpreset", "fieldentry.costfieldname costfieldname,"
                + "fieldentry.costfield costfield,fieldentry.sourcefieldname sourcefieldname,fieldentry.sourcefield sourcefield", filters);
    }

    /** Preset cost fields of the cost bill itself (no source bill): field key -> caption, in preset order. */
    public static Map<String, String> getPresetCostFields(String costBill, String calMethod, Long dimensionId, String appId) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_collconfigpreset",
                "fieldentry.costfield costfield,fieldentry.costfieldname costfieldname",
                presetFilters(costBill, null, calMethod, dimensionId, appId))) {
            if (row.getString("costfield") != null) {
                fields.put(row.getString("costfield"), row.getString("costfieldname"));
            }
        }
        return fields;
    }

    /** Preset sources of the cost-object rule fields: cost-object field -> {source field, caption}. */
    public static Map<String, Object[]> getPresetCostObjectRuleFields(String costBill, String srcBill, String calMethod,
                                                                    Long dimensionId, String appId) {
        Map<String, Object[]> fields = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_collconfigpreset",
                "ruleentry.costobjfield costobjfield,ruleentry.srcbillfield srcbillfield,ruleentry.srcbillname srcbillname",
                presetFilters(costBill, srcBill, calMethod, dimensionId, appId))) {
            if (row.getString("costobjfield") != null) {
                fields.put(row.getString("costobjfield"), new Object[]{row.getString("srcbillfield"), row.getString("srcbillname")});
            }
        }
        return fields;
    }

    /** The preset filter of the source bill (FilterCondition JSON); empty when none. */
    public static String getPresetSourceFilter(String costBill, String srcBill, String calMethod, Long dimensionId, String appId) {
        DynamicObject preset = QueryServiceHelper.queryOne("cad_collconfigpreset", "filter",
                presetFilters(costBill, srcBill, calMethod, dimensionId, appId));
        return preset == null || preset.getString("filter") == null ? "" : preset.getString("filter");
    }
}
