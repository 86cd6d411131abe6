/* Stand-in for the host platform's API: an open transaction; when marked for rollback, closing it restores the store as it was when it began. */
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {
    private final Map<String, List<DynamicObject>> snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
            Host.print("rolled back");
        }
    }
}
