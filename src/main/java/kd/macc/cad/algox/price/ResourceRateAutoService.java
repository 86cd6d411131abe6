package kd.macc.cad.algox.price;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-process pricing engine of self-made resource rates, which derives rates from
 * the cost type's resource pricing rules. The engine is not part of this project: it prices
 * nothing and says so.
 */
public class ResourceRateAutoService {

    public static Map<String, Object> autoImportRateResource(String appId, long costTypeId, String progressId) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", Boolean.TRUE);
        result.put("count", 0);
        result.put("existFailedCalcRule", Boolean.FALSE);
        return result;
    }
}
