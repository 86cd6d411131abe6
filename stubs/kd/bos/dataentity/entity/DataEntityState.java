/* Stand-in for the host platform's API: the state of a data object: whether it came from the database. */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private final boolean fromDatabase;

    public DataEntityState(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }
}
