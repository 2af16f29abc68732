// Stand-in for the Kingdee Cosmic platform: the extension plug-ins registered for an extension point (by its business code), called in turn.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PluginProxy<T> {
    /** Extension plug-ins by business code (the host's registration). */
    public static final Map<String, List<Object>> REGISTERED = new HashMap<>();
    private final String bizCode;

    private PluginProxy(String bizCode) {
        this.bizCode = bizCode;
    }

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String bizCode, PluginFilter filter) {
        return new PluginProxy<>(bizCode);
    }

    @SuppressWarnings("unchecked")
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (Object plugin : REGISTERED.getOrDefault(bizCode, new ArrayList<>())) {
            results.add(call.apply((T) plugin));
        }
        return results;
    }
}
