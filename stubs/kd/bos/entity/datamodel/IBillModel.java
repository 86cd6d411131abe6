/* Stand-in for the host platform's API: the model of a bill form, which can load a stored bill. */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    void load(Object pk);
}
