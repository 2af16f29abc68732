// Stand-in for the Kingdee Cosmic platform: the attributes of a user's session (its CSRF token), held in memory.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAO {
    private final Map<String, String> attributes = new ConcurrentHashMap<>();

    public Map<String, String> getAttributesAsMap(String[] keys) {
        Map<String, String> map = new HashMap<>();
        for (String k : keys) {
            if (attributes.containsKey(k)) {
                map.put(k, attributes.get(k));
            }
        }
        return map;
    }

    /** A new session: it gets its CSRF token, made from its id. */
    SessionDAO(String sessionId) {
        attributes.put("kdCsrfToken", UUID.nameUUIDFromBytes(sessionId.getBytes()).toString().replace("-", ""));
    }
}
