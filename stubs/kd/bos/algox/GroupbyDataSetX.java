/* Stand-in for the host platform's API: a data set of a distributed job being grouped: one row per group with the group fields and the sums. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;

public class GroupbyDataSetX extends DataSetX {
    private final List<String> sums;

    GroupbyDataSetX(JobSession session, String[] fields, DataSetX input) {
        this(session, fields, input, new ArrayList<>());
    }

    private GroupbyDataSetX(JobSession session, String[] fields, DataSetX input, List<String> sums) {
        super(session, new RowMeta(concat(fields, sums)), () -> {
            GroupbyDataSet grouped = input.toDataSet().groupBy(fields);
            sums.forEach(grouped::sum);
            return grouped.finish().rows();
        });
        this.sums = sums;
    }

    private static String[] concat(String[] fields, List<String> sums) {
        List<String> all = new ArrayList<>(Arrays.asList(fields));
        all.addAll(sums);
        return all.toArray(new String[0]);
    }

    public GroupbyDataSetX sum(String field) {
        sums.add(field);
        return this;
    }
}
