// Stand-in for the Kingdee Cosmic platform: entity metadata from the declarations.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
