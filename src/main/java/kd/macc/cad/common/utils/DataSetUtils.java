package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

/**
 * Data set helpers.
 */
public class DataSetUtils {

    /** Closes the data sets that are not null. */
    public static void colse(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
}
