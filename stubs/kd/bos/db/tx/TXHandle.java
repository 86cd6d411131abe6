/*
 * Stand-in for the host platform's API: an open transaction on the host's one database connection.
 * The outermost one commits its SQL when it closes; when marked for rollback, closing it rolls back
 * its SQL and restores the store as it was when it began.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {
    private final Map<String, List<DynamicObject>> snapshot = Store.snapshot();
    private final boolean outermost;
    private final Savepoint savepoint;
    private boolean rollback;

    public TXHandle() {
        try {
            Connection c = Host.connection();
            outermost = c.getAutoCommit();
            c.setAutoCommit(false);
            savepoint = c.setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            Connection c = Host.connection();
            if (rollback) {
                c.rollback(savepoint);
                Store.restore(snapshot);
                Host.print("rolled back");
            }
            if (outermost) {
                c.commit();
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
