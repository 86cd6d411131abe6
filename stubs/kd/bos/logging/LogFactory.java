/* Stand-in for the host platform's API: makes loggers that write to the standard error stream. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String message, Object... args) {
                // This stub prints nothing unless the host.log system property is set, and never
                // fills the args into the message, unlike the platform logger.
                if (System.getProperty("host.log") != null) {
                    System.err.println(level + " " + name + ": " + message);
                    for (Object a : args) {
                        if (a instanceof Throwable) {
                            ((Throwable) a).printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void info(String message, Object... args) {
                out("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                out("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                out("ERROR", message, args);
            }

            @Override
            public void debug(String message, Object... args) {
                out("DEBUG", message, args);
            }

            @Override
            public void error(Throwable e) {
                out("ERROR", String.valueOf(e), e);
            }

            @Override
            public void info(Throwable e) {
                out("INFO", String.valueOf(e), e);
            }
        };
    }
}
