/* Stand-in for the host platform's API: routing of a sharded table's SQL by conditions; one database here, so nothing is routed. */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
