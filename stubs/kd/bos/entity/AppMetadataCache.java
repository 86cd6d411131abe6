/* Stand-in for the host platform's API: apps, from the store's "bos_devportal_bizapp" records (id and number); an app not stored is its own id. */
package kd.bos.entity;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject app : Store.table("bos_devportal_bizapp")) {
            if (appNumber != null && appNumber.equals(app.getString("number"))) {
                return new AppInfo(Values.text(app.getPkValue()), appNumber);
            }
        }
        return new AppInfo(appNumber, appNumber);
    }
}
