// Stand-in for the Kingdee Cosmic platform: reads a write-back rule designed in the platform (botp/writeback/ID.json).
package kd.bos.metadata.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;

public class WriteBackRuleReader {
    public WriteBackRuleMetadata loadMeta(String ruleId, boolean loadRefData) {
        try (InputStream in = WriteBackRuleReader.class.getResourceAsStream("/botp/writeback/" + ruleId + ".json")) {
            if (in == null) {
                return null;
            }
            WriteBackRuleMetadata meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), WriteBackRuleMetadata.class);
            meta.setId(ruleId);
            return meta;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
