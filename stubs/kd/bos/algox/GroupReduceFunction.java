/* Stand-in for the host platform's API: a function of a distributed job that reads a group's rows and collects rows of its own kind. */
package kd.bos.algox;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {
    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterable<Row> rows, Collector collector);
}
