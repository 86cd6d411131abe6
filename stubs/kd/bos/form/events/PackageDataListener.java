/* Stand-in for the host platform's API: listens for the cells of an entry grid being packaged. */
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
