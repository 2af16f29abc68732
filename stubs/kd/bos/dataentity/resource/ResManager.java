// Stand-in for the Kingdee Cosmic platform: text resources; a text is its own default, with its arguments filled in.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
