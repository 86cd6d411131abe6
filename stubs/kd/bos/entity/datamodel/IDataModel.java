/* Stand-in for the host platform's API: the model of one form: the values of its data entity and entry rows. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entry);

    int createNewEntryRow(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    int insertEntryRow(String entry, int parentRow);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void deleteEntryData(String entry);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryRow(String entry, int row);

    void setEntryCurrentRowIndex(String entry, int row);

    void setValue(String key, Object value, int row, int parentRow);

    String getChangeDesc();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void beginInit();

    void endInit();

    /** A field of the form's entity or of one of its entries; null when it has none of that name. */
    kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key);
}
