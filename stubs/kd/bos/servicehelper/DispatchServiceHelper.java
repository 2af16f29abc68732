// Stand-in for the Kingdee Cosmic platform: calls a service of another cloud/app; the run registers the services it offers.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class DispatchServiceHelper {
    /** Services by "cloud/app/service/method". */
    public static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Function<Object[], Object> f = SERVICES.get(cloud + "/" + app + "/" + service + "/" + method);
        if (f == null) {
            throw new IllegalStateException("no service " + cloud + "/" + app + "/" + service + "/" + method);
        }
        return f.apply(args);
    }
}
