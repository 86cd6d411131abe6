package kd.macc.cad.business.config.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the collection engine made: per configuration, each source row read with the target
 * object made from it.
 */
public class TransferResult {
    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = new LinkedHashMap<>();

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
        return configSrcAndTargetBillMap;
    }
}
