// Stand-in for the Kingdee Cosmic platform: string helpers of the open API.
package kd.bos.openapi.common.util;

public class StringUtil {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
