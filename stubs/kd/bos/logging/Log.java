/* Stand-in for the host platform's API: a logger; messages go to the standard error stream. */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void debug(String message, Object... args);

    void error(Throwable e);

    void info(Throwable e);
}
