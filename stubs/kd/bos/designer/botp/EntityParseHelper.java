// Stand-in for the Kingdee Cosmic platform: the field tree of a bill and the properties a full field name walks through.
package kd.bos.designer.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {
    /** The bill, its fields and entries; a basedata field offers the fields of its entity (unless its type is forbidden). */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getEntityType();
        TreeNode root = new TreeNode("", type.getName(), type.getName());
        add(root, type, "", parameter);
        return root;
    }

    private static void add(TreeNode node, EntityType type, String prefix, BillTreeBuildParameter parameter) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                TreeNode entry = new TreeNode(node.getId(), p.getName(), p.getName());
                add(entry, ((EntryProp) p).getItemType(), "", parameter);
                node.addChild(entry);
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())
                    && !parameter.getForbidRefPropFieldTypes().contains(p.getClass())) {
                TreeNode field = new TreeNode(node.getId(), prefix + p.getName(), p.getName());
                if (p instanceof BasedataProp && prefix.isEmpty()) {
                    add(field, EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()), p.getName() + ".", parameter);
                }
                node.addChild(field);
            }
        }
    }

    /** Each name of the full field name with the property it reaches: a field of the bill or an entry, then referenced fields. */
    public static Map<String, IDataEntityProperty> findPropertys(MainEntityType type, String fullPropName) {
        Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
        EntityType current = type;
        for (String name : fullPropName.toLowerCase().split("\\.")) {
            IDataEntityProperty p = current.findProperty(name);
            props.put(name, p);
            if (p instanceof BasedataProp) {
                current = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            }
        }
        return props;
    }

    /** The bill, the entry (if any) and the names of the full field name, joined by dots. */
    public static String buildPropFullCaption(MainEntityType type, String fullPropName) {
        Map<String, IDataEntityProperty> props = findPropertys(type, fullPropName);
        IDataEntityProperty first = props.values().iterator().next();
        String entry = first != null && first.getParent() != type ? first.getParent().getName() + "." : "";
        return type.getName() + "." + entry + String.join(".", props.keySet());
    }
}
