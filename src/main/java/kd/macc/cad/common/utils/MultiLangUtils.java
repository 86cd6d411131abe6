package kd.macc.cad.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * Captions of fields in the user's language.
 */
public class MultiLangUtils {

    /**
     * The caption of a field of the entity ("Entry.Field" for "entry.field"); the key itself when the
     * entity has no such field.
     */
    public static String getEntityKeyWithLang(String lang, MainEntityType type, String fieldKey) {
        String[] parts = fieldKey.split("\\.");
        if (parts.length > 1) {
            EntityType entry = type.getAllEntities().get(parts[0]);
            IDataEntityProperty property = entry == null ? null : entry.getFields().get(parts[1]);
            return property == null ? fieldKey : caption(entry) + "." + property.getDisplayName();
        }
        IDataEntityProperty property = type.findProperty(fieldKey);
        return property == null || property.getDisplayName() == null ? fieldKey : property.getDisplayName().toString();
    }

    private static String caption(EntityType type) {
        return type.getDisplayName() == null ? type.getName() : type.getDisplayName().toString();
    }
}
