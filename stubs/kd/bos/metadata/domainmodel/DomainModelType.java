/* Stand-in for the host platform's API: a model type of the form designer, by name. */
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    public static DomainModelType getDomainModelType(String name, boolean inherit) {
        return new DomainModelType();
    }
}
