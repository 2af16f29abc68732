// Stand-in for the Kingdee Cosmic platform: JSON (de)serialisation, handed on to fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** Operation options as base64 text of their variables. */
    public static String serializeToBase64(kd.bos.dataentity.OperateOption option) {
        // Keeps only an option's variables, which come back as strings in a new OperateOption; the
        // platform serialises whole objects.
        return java.util.Base64.getEncoder().encodeToString(JSON.toJSONString(option.getVariables()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static Object deSerializeFromBase64(String text) {
        kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
        if (text != null) {
            String json = new String(java.util.Base64.getDecoder().decode(text), java.nio.charset.StandardCharsets.UTF_8);
            JSON.parseObject(json).forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return option;
    }
}
