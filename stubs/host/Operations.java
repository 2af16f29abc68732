// Stand-in for the Kingdee Cosmic platform: the operation plug-ins registered on an entity's operations, as designed in the
// platform: operations/ENTITY.json {"operation key": ["plug-in class", ...]}. An operation called from code runs them in the host's order.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public final class Operations {
    private Operations() {
    }

    public static List<String> plugins(String entity, String key) {
        JSONObject ops = Designed.read("/operations/" + entity + ".json");
        return ops != null && ops.containsKey(key) ? ops.getJSONArray(key).toJavaList(String.class) : new ArrayList<>();
    }

    /** Runs each registered plug-in on the bills in the host's order; the result of the last one. */
    public static OperationResult run(String entity, String key, DynamicObject[] bills) {
        OperationResult result = null;
        // Unlike the platform, each plug-in reruns the operation; no plug-ins gives null.
        for (String name : plugins(entity, key)) {
            result = Runner.operation((AbstractOperationServicePlugIn) Runner.instantiate(name), entity, key,
                    new ArrayList<>(Arrays.asList(bills)), new Runner.Outcome());
        }
        return result;
    }
}
