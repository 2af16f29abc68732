// Stand-in for the Kingdee Cosmic platform: application parameters, held per application and organisation.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static final Map<String, Map<String, Object>> PARAMS = new HashMap<>();

    public static Map<String, Object> loadAppParameterFromCache(AppParam p) {
        return new HashMap<>(PARAMS.getOrDefault(p.getAppId() + "/" + p.getOrgId(), new HashMap<>()));
    }

    /**
     * Ignores viewType and actBookId, which the platform uses to key parameters.
     */
    public static void saveAppParameter(String appId, String viewType, Long orgId, Long actBookId, Map<String, Object> values) {
        PARAMS.put(appId + "/" + orgId, new HashMap<>(values));
    }
}
