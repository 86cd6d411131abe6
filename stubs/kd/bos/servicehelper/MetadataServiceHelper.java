/* Stand-in for the host platform's API: entity metadata, from the scenario's "meta" or, failing that, an entity that holds records. */
package kd.bos.servicehelper;

import host.Meta;
import host.Store;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    /** The entity's type; an entity the run does not know cannot be loaded. */
    public static MainEntityType getDataEntityType(String entity) {
        if (!Meta.has(entity) && Store.table(entity).isEmpty()) {
            throw new IllegalStateException("metadata of " + entity + " not found");
        }
        return Meta.type(entity);
    }
}
