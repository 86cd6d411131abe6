/* Stand-in for the host platform's API: a plug-in of an import, asked about each row before it is imported. */
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    /** False rejects the row; logs added to importLogs are shown for it. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
                                     List<ImportLogger.ImportLog> importLogs) {
        return true;
    }
}
