package kd.macc.cad.algox.calc.helper;

import java.util.StringJoiner;

/**
 * What the removal of virtual parts from track number results (cad_trackstdcalcresult) reads.
 */
public class StdCalcEliminateVirtualMatHelper {
    /** Fields of a result's BOM entries (`entryentity.entry<field>`). */
    public static final String[] ENTRY_FIELDS = {"material", "matvers", "auxproperty", "configuredcode", "tracknumber",
            "project", "lot", "keycol", "keycolid", "bomid", "processrouteid", "rootnode", "treepath", "isleaf",
            "ismaindata", "iscalccurlevel", "level", "materialattr", "stdqty"};
    /** Fields of an entry's cost rows (`entryentity.subentryentity.<field>`). */
    public static final String[] SUB_FIELDS = {"resource", "element", "subelement", "submaterial", "submatvers",
            "subauxproperty", "sublot", "subconfiguredcode", "subtracknumber", "subproject", "subkeycol", "subkeycolid",
            "operation", "operationdesc", "workcenter", "activity", "calcbasis", "resourcetype", "datatype", "pricerule",
            "priceid", "manuorg", "processseq", "operationno", "qty", "price", "stdprice"};

    /**
     * One row per cost row of the results: `pid` the result, `id` its entry, `keycol`,
     * `materialattr`, the entry's fields as entry&lt;field&gt;1 and the cost row's as &lt;field&gt;1.
     */
    public static String getCalcTrackResultFields() {
        StringJoiner fields = new StringJoiner(",", "id pid,entryentity.id id,keycol,materialattr,", "");
        for (String field : ENTRY_FIELDS) {
            fields.add("entryentity.entry" + field + " entry" + field + "1");
        }
        for (String field : SUB_FIELDS) {
            fields.add("entryentity.subentryentity." + field + " " + field + "1");
        }
        return fields.toString();
    }
}
