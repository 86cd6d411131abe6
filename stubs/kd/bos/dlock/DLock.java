/* Stand-in for the host platform's API: a named lock shared by all sessions; a held lock is a record of the host store's "dlock" table (`number`), so a scenario can start with one held. */
package kd.bos.dlock;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DLock implements AutoCloseable {
    private final String name;
    private boolean held;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name, String description) {
        return new DLock(name);
    }

    public boolean tryLock() {
        synchronized (DLock.class) {
            for (DynamicObject row : Store.table("dlock")) {
                if (Values.same(row.get("number"), name)) {
                    return false;
                }
            }
            DynamicObject row = new DynamicObject(new DynamicObjectType("dlock"));
            row.set("number", name);
            Store.save("dlock", row);
            held = true;
            return true;
        }
    }

    /** Waits until the lock is free, then takes it. */
    public void lock() {
        while (!tryLock()) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void unlock() {
        synchronized (DLock.class) {
            if (held) {
                Store.table("dlock").removeIf(row -> Values.same(row.get("number"), name));
                held = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
