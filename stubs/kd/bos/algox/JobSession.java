/* Stand-in for the host platform's API: a distributed job: data sets read in, outputs run at commit, in this thread. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.input.DataSetInput;

public class JobSession {
    private final List<DataSetX> outputs = new ArrayList<>();

    public DataSetX fromInput(DataSetInput input) {
        return new DataSetX(this, input.getDataSet().getRowMeta(), () -> input.getDataSet().rows());
    }

    void addOutput(DataSetX dataSet) {
        outputs.add(dataSet);
    }

    public void commit(int timeout, TimeUnit unit) {
        outputs.forEach(DataSetX::rows);
        outputs.clear();
    }
}
