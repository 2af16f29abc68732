// Stand-in for the Kingdee Cosmic platform: entity metadata, read from the declarations in metadata/.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /**
     * metadata/NAME.json declares the fields a job reads: "field": "text|decimal|integer|long|boolean|date",
     * "field": "entity" for a basedata field, "field": "mul:entity" for a multi-select one,
     * "entry": { its fields } for an entry. An entity without a declaration has only its id.
     */
    public static synchronized MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, n -> {
            BillEntityType type = new BillEntityType(n);
            JSONObject fields = host.Designed.read("/metadata/" + n + ".json");
            declare(type, fields == null ? new JSONObject() : fields);
            return type;
        });
    }

    private static void declare(EntityType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long"));
        if (type instanceof EntryType) {
            type.addProperty(new DynamicProperty("seq", "integer"));
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String key = f.getKey().toLowerCase();
            Object kind = f.getValue();
            if (kind instanceof JSONObject) {
                EntryType entry = new EntryType(key);
                declare(entry, (JSONObject) kind);
                type.addProperty(new EntryProp(key, entry));
            } else if (kind.toString().startsWith("mul:")) {
                type.addProperty(new MulBasedataProp(key, kind.toString().substring(4)));
            } else if (kind.toString().matches("text|decimal|integer|long|boolean|date")) {
                type.addProperty(new DynamicProperty(key, kind.toString()));
            } else {
                type.addProperty(new BasedataProp(key, kind.toString()));
            }
        }
    }
}
