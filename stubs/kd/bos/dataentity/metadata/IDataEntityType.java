/* Stand-in for the host platform's API: the type of a data entity (main entity or entry), known by its name. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    /** The key the entity has within its main entity. */
    String getExtendName();
}
