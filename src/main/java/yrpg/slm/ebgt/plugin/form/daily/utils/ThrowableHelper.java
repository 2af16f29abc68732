/*
 * Renders an exception as text: its cause chain first, deepest cause earliest, then its own
 * printed stack trace, optionally preceded by a message built with String.format.
 */
package yrpg.slm.ebgt.plugin.form.daily.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具类
 * 
 *
 */
public class ThrowableHelper {

    public static String toString(Exception exception, String msg, Object... args) {
        return (String.format(msg, args) + "\n" + toString((Throwable) exception));
    }

    public static String toString(Exception exception) {
        return toString((Throwable) exception);
    }

    public static String toString(Throwable t) {
        if (null == t) {
            return null;
        }
        StringBuilder upper = new StringBuilder();
        // Recursing on the cause before printing this throwable places the deepest cause's text
        // first; a null throwable returns null.
        if (null != t.getCause() && null != t.getCause().getStackTrace()) {
            upper.append(toString(t.getCause()) + "\n");
        }
        StringWriter sw = new StringWriter();
        try {
            PrintWriter writer = new PrintWriter(sw);
            t.printStackTrace(writer);
            writer.flush();
            writer.close();
        } catch (Exception e) {

        }
        return upper.append(sw.toString()).toString();
    }
}
