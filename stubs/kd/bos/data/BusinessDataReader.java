/* Stand-in for the host platform's API: loads the records that data objects reference; references already resolve from the host's store when read. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    public static void loadRefence(DynamicObject[] rows, DynamicObjectType type) {
    }
}
