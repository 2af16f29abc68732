// Stand-in for the Kingdee Cosmic platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
