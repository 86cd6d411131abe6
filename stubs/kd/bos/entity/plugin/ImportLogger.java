/* Stand-in for the host platform's API: the log of an import. */
package kd.bos.entity.plugin;

public class ImportLogger {
    /** One message about a row. */
    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
