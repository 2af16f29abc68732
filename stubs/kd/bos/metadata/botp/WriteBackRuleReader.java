// Stand-in for the Kingdee Cosmic platform: reads a write-back rule designed in the platform (botp/writeback/ID.json).
package kd.bos.metadata.botp;

import com.alibaba.fastjson.JSONObject;

public class WriteBackRuleReader {
    public WriteBackRuleMetadata loadMeta(String ruleId, boolean loadRefData) {
        JSONObject rule = host.Designed.read("/botp/writeback/" + ruleId + ".json");
        if (rule == null) {
            return null;
        }
        WriteBackRuleMetadata meta = rule.toJavaObject(WriteBackRuleMetadata.class);
        meta.setId(ruleId);
        return meta;
    }
}
