/* Stand-in for the host platform's API: calls a service of another app; the services the project calls are answered here from the host's store (the roll-up engine only counts what it is given). */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        switch (serviceName + "." + methodName) {
            case "IMasterDataStandardService.getGroupByOrgs":
                // groups of the classification standard params[2] created by one of the orgs params[1]
                return new QFilter("standard", "=", params[2]).and(new QFilter("createorg", "in", (List<?>) params[1]));
            case "IMasterDataStandardService.getGroupStandardByOrgs":
                // classification standards (bd_materialgroupstandard) created by one of the orgs params[1]
                java.util.Set<Long> standards = new java.util.LinkedHashSet<>();
                host.Store.select("bd_materialgroupstandard", new QFilter[]{new QFilter("createorg", "in", (List<?>) params[1])})
                        .forEach(r -> standards.add(host.Values.toLong(r.getPkValue())));
                return standards;
            case "MaterialRangeCalcService.doMaterialRangeCalculate":
                // the roll-up engine of the sca app: here it counts the ranges params[0] of the production org params[1]
                return host.Store.select("cad_autocalcmatrange", new QFilter[]{new QFilter("id", "in", (List<?>) params[0]),
                        new QFilter("manuorg", "=", params[1])}).size();
            case "AutoPricingService.execute":
                // the pricing engine of the price lists (entity params[0], cost type params[4]) is not here: it prices nothing
                java.util.Map<String, Object> priced = new java.util.HashMap<>();
                priced.put("status", Boolean.TRUE);
                priced.put("count", 0);
                priced.put("existFailedCalcRule", Boolean.FALSE);
                return priced;
            case "WipCostCalcService.calculate":
                // the period-end (WIP) cost calculation of the sca app for org params[0], cost account params[1] and
                // period params[2]: it calculates nothing; its answer is the stored check result (sca_checkresult) of them
                List<kd.bos.dataentity.entity.DynamicObject> results = host.Store.select("sca_checkresult", new QFilter[]{
                        new QFilter("org", "=", params[0]), new QFilter("costaccount", "=", params[1]), new QFilter("period", "=", params[2])});
                return results.isEmpty() ? null : results.get(results.size() - 1).getPkValue();
            case "PlanResourceService.importPlanResource":
                // the plan resource service of the macc cloud's cad app: the project's collection of plan resource bills
                return kd.macc.cad.servicehelper.PlanResourceServiceHelper.importPlanResource((Long) params[0], (Long) params[1],
                        (Long) params[2], (List<Long>) params[3], (List<Long>) params[4], (String) params[5], (String) params[6]);
            default:
                throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
    }
}
