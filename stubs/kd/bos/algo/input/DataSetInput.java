/* Stand-in for the host platform's API: a data set as the input of a distributed job. */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;

public class DataSetInput {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
