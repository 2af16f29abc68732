/*
 * Finds the bill metadata type a condition is written against. For the check rule it reads the
 * check bill from the current related entry row; for the matching rule it reads the header source
 * bill. The selected base data's primary key serves as the entity number for the metadata cache
 * lookup.
 */
package yrpg.slm.ebgt.plugin.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 校验规则事件处理辅助类：获取属性帮助类
 */
public class CheckRuleGetHelper implements WBRuleFormConst {


    public static BillEntityType getTargetMainType(IDataModel model, String filekey) {
        // Stays null for any other key.
        BillEntityType tgtMainType = null;
        // 获取主单据(通用单据、基础单据）
        if ("yrpg_checkrule".equals(filekey)){
            int selectRow = model.getEntryCurrentRowIndex("yrpg_relatedentryentity");
            DynamicObjectCollection relatedentryentity = model.getEntryEntity("yrpg_relatedentryentity");
            // Requires a selected row in the related entry.
            DynamicObject relatedentry = relatedentryentity.get(selectRow);
            DynamicObject target = relatedentry.getDynamicObject("yrpg_checkbill");
            if (target == null)
                return null;
            // The primary key is cast to String, so the selected base data must be keyed by its
            // entity number.
            String entityNumber = (String) target.getPkValue();
            tgtMainType = (BillEntityType)EntityMetadataCache.getDataEntityType(entityNumber); // 主单据
        }else if ("yrpg_materule".equals(filekey)){
            DynamicObject target = (DynamicObject) model.getValue("yrpg_sourcebill");
            if (target == null)
                return null;
            String entityNumber = (String) target.getPkValue();
            tgtMainType = (BillEntityType)EntityMetadataCache.getDataEntityType(entityNumber); // 主单据
        }
        return tgtMainType;
    }
}
