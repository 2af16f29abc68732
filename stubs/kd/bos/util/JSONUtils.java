// Stand-in for the Kingdee Cosmic platform: JSON text to objects, handed on to fastjson.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
