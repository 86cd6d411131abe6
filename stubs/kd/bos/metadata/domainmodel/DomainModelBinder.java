/* Stand-in for the host platform's API: binds JSON to the objects of a designer model type. */
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    public DomainModelBinder(DomainModelType type) {
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
    }
}
