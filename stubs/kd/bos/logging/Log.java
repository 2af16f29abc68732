// Stand-in for the Kingdee Cosmic platform: a logger; the stand-in writes to stderr.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable t);

    void debug(String message, Object... args);

    boolean isDebugEnabled();
}
