// Stand-in for the Kingdee Cosmic platform: calls a service of another cloud app. The services a run offers are
// registered here by name ("cloud.app.service.method"); a call to one not offered fails as on the platform.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class DispatchServiceHelper {
    public static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Function<Object[], Object> service = SERVICES.get(cloudId + "." + appId + "." + serviceName + "." + methodName);
        if (service == null) {
            throw new IllegalStateException("service not available: " + cloudId + "." + appId + "." + serviceName + "." + methodName);
        }
        return service.apply(params);
    }
}
