// Stand-in for the Kingdee Cosmic platform: text resources return their own default text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
