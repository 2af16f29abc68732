/*
 * Turns exceptions into text holding their stack traces, optionally prefixed with a formatted
 * message. Both Exception overloads delegate to the Throwable one, which prints the cause chain
 * first, so the deepest cause appears at the top and each following trace sits on a new line.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {
    /**
     * 带有格式信息错误日志
     *
     * @param exception
     * @param msg       格式化信息
     * @param args 格式化参数
     * @return 异常堆栈信息
     */
    public static String toString(final Exception exception, final String msg, final Object... args) {
        // msg goes through String.format with args, so a literal percent sign in it must be
        // written as %%.
        return String.format(msg, args)+"\n"+toString((Throwable)exception);
    }

    /**
     * 简单异常堆栈信息输出
     *
     * @param exception
     * @return
     */
    public static String toString(final Exception exception) {
        return toString((Throwable)exception);
    }

    /**
     * 核心异常堆栈信息输出
     * @param t
     * @return
     */
    public static String toString(final Throwable t) {
        // Null in gives null out. The recursion stops at a throwable whose cause is null or has no
        // stack trace array.
        if (null == t) {
            return null;
        }
        StringBuilder upper = new StringBuilder();
        if (null != t.getCause() && null != t.getCause().getStackTrace()) {
            upper.append(toString(t.getCause())+"\n");
        }
        final StringWriter sw = new StringWriter();
        try {
            final PrintWriter writer = new PrintWriter(sw);
            t.printStackTrace(writer);
            writer.flush();
            writer.close();
        } catch (Exception ignored) {
        }
        return upper.append(sw.toString()).toString();
    }
}
