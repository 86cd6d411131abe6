/* Stand-in for the host platform's API: a data set of a distributed job; its steps run when the job commits. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.IgnoreOutput;

public class DataSetX {
    private final JobSession session;
    private final RowMeta rowMeta;
    private final Supplier<List<Map<String, Object>>> source;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Map<String, Object>>> source) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.source = source;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    List<Map<String, Object>> rows() {
        return source.get();
    }

    /** All rows as one group through the function; the rows it collects are the result. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return new DataSetX(session, function.getResultRowMeta(), () -> {
            List<Map<String, Object>> out = new ArrayList<>();
            List<Row> in = new ArrayList<>();
            rows().forEach(r -> in.add(new Row(r)));
            function.reduce(in, row -> out.add(row.values()));
            return out;
        });
    }

    /** One row per group of the fields, with the sums asked for. */
    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(session, fields, this);
    }

    public void output(IgnoreOutput output) {
        session.addOutput(this);
    }

    DataSet toDataSet() {
        return new DataSet(rows(), rowMeta.getFieldNames());
    }
}
