// Stand-in for the Kingdee Cosmic platform: object checks.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return o == null || (o instanceof String && ((String) o).isEmpty()) || (o instanceof Collection && ((Collection<?>) o).isEmpty())
                || (o instanceof Map && ((Map<?, ?>) o).isEmpty()) || (o instanceof Object[] && ((Object[]) o).length == 0);
    }
}
