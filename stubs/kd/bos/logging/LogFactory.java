// Stand-in for the Kingdee Cosmic platform: loggers that write to stderr ({} placeholders filled in order).
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String message, Object... args) {
                StringBuilder s = new StringBuilder(String.valueOf(message));
                for (Object a : args) {
                    int at = s.indexOf("{}");
                    if (a instanceof Throwable) {
                        s.append(' ').append(a);
                    } else if (at >= 0) {
                        s.replace(at, at + 2, String.valueOf(a));
                    }
                }
                System.err.println(level + " " + name + ": " + s);
            }

            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            public void error(Throwable t) {
                write("ERROR", String.valueOf(t));
            }

            public void debug(String message, Object... args) {
                write("DEBUG", message, args);
            }

            // This stub always returns false, yet debug() still prints; the platform's logger
            // answers by its configured log level.
            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
