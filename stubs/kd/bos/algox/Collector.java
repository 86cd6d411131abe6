/* Stand-in for the host platform's API: where a function of a distributed job puts the rows it makes. */
package kd.bos.algox;

import kd.bos.algo.Row;

public interface Collector {
    void collect(Row row);
}
