// Stand-in for the Kingdee Cosmic platform: what the platform's designer holds (entity metadata, conversion and write-back
// rules, operations registered on entities), read from the JSON files under src/main/resources.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Designed {
    private Designed() {
    }

    /** The JSON file at that class-path location (e.g. "/metadata/bd_period.json"), keys in their order; null when none is designed. */
    public static JSONObject read(String path) {
        try (InputStream in = Designed.class.getResourceAsStream(path)) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
