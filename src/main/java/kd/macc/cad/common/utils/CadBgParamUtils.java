/*
 * Reads cad_bgparam values by key as text, int or switch; the int and switch readers go through
 * the text reader, so a missing row or blank value falls back to the default.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Background parameters: rows of cad_bgparam, a value by key.
 */
public class CadBgParamUtils {

    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value",
                new QFilter[]{new QFilter("key", "=", key)});
        if (param == null || CadEmptyUtils.isEmpty(param.getString("value"))) {
            return defaultValue;
        }
        return param.getString("value");
    }

    public static int getCadParamForInt(String key, int defaultValue) {
        // The value is trimmed before parsing, so " 30 " gives 30; a non-numeric stored value
        // throws NumberFormatException.
        return Integer.parseInt(getCadBgParamForString(key, String.valueOf(defaultValue)).trim());
    }

    /** A switch: on when the value is "true" or "1". */
    public static boolean getBgParamBoolean(kd.macc.cad.common.enums.BgParamEnum param) {
        String value = getCadBgParamForString(param.getKey(), "false").trim();
        // A missing row yields "false", so the switch is off; " 1 " trims to on, and "yes" is off.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
