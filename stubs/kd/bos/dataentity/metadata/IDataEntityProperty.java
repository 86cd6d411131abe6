/* Stand-in for the host platform's API: a property of a data entity, known by its name. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
