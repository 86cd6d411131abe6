/* Stand-in for the host platform's API: the type of an entry (or sub-entry) of an entity. */
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
