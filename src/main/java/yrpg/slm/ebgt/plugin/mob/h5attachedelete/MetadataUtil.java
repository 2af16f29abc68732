/*
 * Builds the comma-separated select list for a query on an entity from its registered metadata;
 * AttachQueryService uses it for rim_attach. Only properties with an alias are listed, entry
 * properties are left out, and base-data properties are selected by id under their own name.
 */
package yrpg.slm.ebgt.plugin.mob.h5attachedelete;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

import org.apache.commons.compress.utils.Lists;

public class MetadataUtil {
    public static final String KEY_TYPE = "type";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_NAME = "name";
    public static final String KEY_ITEMS = "items";
    public static final String KEY_SCALE = "scale";

    public static final String FORMAT_DECIMAL = "decimal";
    public static final String FORMAT_DATE = "date";
    public static final String FORMAT_STRING = "string";
    public static final String FORMAT_COMBO = "combo";

    public static String getFields(String entityId) {
        // 主要是为了把某些基础资料字段加上id
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // Unknown entity metadata falls back to selecting "*".
        if (mainEntityType == null) {
            return "*";
        }
        StringBuilder sb = new StringBuilder();
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        // 收集无别名的基础资料字段
        List<String> noAliasBaseDataIds = Lists.newArrayList();
        // First pass: names of base-data properties without an alias, used to drop their matching
        // _id columns below.
        for (IDataEntityProperty property : mainPros) {
            if (StringUtils.isEmpty(property.getAlias()) && property instanceof BasedataProp) {
                noAliasBaseDataIds.add(property.getName());
            }
        }

        for (IDataEntityProperty property : mainPros) {
            if (StringUtils.isEmpty(property.getAlias())) {
                continue;
            }
            String propertyName = property.getName();
            // Text before the first "_id" is compared with those names, e.g. "org_id" is skipped
            // when "org" is an unaliased base-data property.
            if (propertyName.contains("_id")) {
                String target = propertyName.split("_id")[0];
                if (!StringUtils.isEmpty(target) && noAliasBaseDataIds.contains(target)) {
                    continue;
                }
            }
            if (property instanceof EntryProp) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            if (property instanceof BasedataProp) {
                // A base-data property "org" is written as "org.id as org", so the query returns
                // the referenced id under the property name.
                sb.append(property.getName()).append('.').append("id").append(" as ").append(property.getName());
            } else {
                sb.append(property.getName());
            }
        }
        // With no aliased properties the result is an empty string, not "*".
        return sb.toString();
    }
}
