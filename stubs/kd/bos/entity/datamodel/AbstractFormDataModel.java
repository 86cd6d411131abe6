/* Stand-in for the host platform's API: the base of a form's model, with its bulk row creation. */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract void batchCreateNewEntryRow(String entry, TableValueSetter values);
}
