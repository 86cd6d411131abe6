/* Stand-in for the host platform's API: the value of a multilingual field: its text by language ("zh_CN"). */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class OrmLocaleValue extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
