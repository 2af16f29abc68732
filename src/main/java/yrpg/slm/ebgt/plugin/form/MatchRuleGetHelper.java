/*
 * Finds the bill metadata chosen in yrpg_sourcebill. The selected record's primary key is used as
 * an entity number, looked up in the metadata cache and cast to BillEntityType; the result is null
 * when nothing is selected.
 */
package yrpg.slm.ebgt.plugin.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;

public class MatchRuleGetHelper implements WBRuleFormConst {

    
    
    public static BillEntityType getTargetMainType(IDataModel model) {
        DynamicObject target = (DynamicObject) model.getValue("yrpg_sourcebill");
        if (target == null) {
            return null;
        }
        String entityNumber = (String) target.getPkValue();
        return (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);

    }
}
