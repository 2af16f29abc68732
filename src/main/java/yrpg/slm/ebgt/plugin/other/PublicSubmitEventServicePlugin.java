/*
 * Handles a business event carrying public reimbursement bill ids. It parses the ids and loads
 * those er_publicreimbursebill records. For each bill it finds the yrpg_ebgt_reimbursement whose
 * yrpg_reim_id1 holds the bill id, then the yrpg_ebgt_records row whose yrpg_originheaderid is
 * that reimbursement's id and whose yrpg_sourcetype is yrpg_ebgt_reimbursement. That row gets the
 * bill number in yrpg_pustateid, and all changed rows are saved together at the end.
 */
package yrpg.slm.ebgt.plugin.other;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.slm.ebgt.common.utils.CommonUtils;

public class PublicSubmitEventServicePlugin  implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(PublicSubmitEventServicePlugin.class);


    @Override
    public Object handleEvent(KDBizEvent evt) {
        EntityEvent entityEvent = (EntityEvent) evt;
        // 获取单据ID：
        List<String> businesskeys = entityEvent.getBusinesskeys();
        List<DynamicObject> saveList = new ArrayList<>();


        // Keys that are not decimal longs are reported on standard error and dropped, e.g.
        // ["101","x","102"] becomes [101, 102]; the remaining ids drive one in-query.
        Long[] longArray = businesskeys.stream()
                .map(s1 -> {
                    try {
                        return Long.parseLong(s1); // 将字符串转换为 long
                    } catch (NumberFormatException e) {
                        // 处理转换失败的情况
                        System.err.println("Error parsing string to long: " + s1);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toArray(Long[]::new);


        QFilter qFilterer = new QFilter("id", "in", longArray);
        DynamicObject[] erPublicreimbursebills = CommonUtils.getDynamicObjectArrayByMultiCondition("er_publicreimbursebill", qFilterer);

        for (DynamicObject erPublicreimbursebill : erPublicreimbursebills) {
            //获取单据主键
            String pkValue = String.valueOf(erPublicreimbursebill.getLong("id"));
            String erbillno = erPublicreimbursebill.getString("billno");

            //获取上游报销单
            QFilter qFilter = new QFilter("yrpg_reim_id1", "=", pkValue);
            // Loads one reimbursement with all its fields; a bill with no linked reimbursement is
            // skipped.
            DynamicObject yrpgEbgtReimbursement = getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);

            if (yrpgEbgtReimbursement != null){

                logger.info("ReimSubmitEventServicePlugin yrpgEbgtReimbursement:{} ",yrpgEbgtReimbursement.getString("billno"));

                long id = yrpgEbgtReimbursement.getLong("id");
                QFilter qFilter1 = new QFilter("yrpg_originheaderid", "=", id);
                QFilter qFilter2 = new QFilter("yrpg_sourcetype", "=", "yrpg_ebgt_reimbursement");
                DynamicObject yrpgEbgtFlow = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_records",qFilter1,qFilter2);
                if (yrpgEbgtFlow != null){
                    // Only records that matched both filters are changed, and nothing is written
                    // until the batch save below.
                    yrpgEbgtFlow.set("yrpg_pustateid",erbillno);
                    saveList.add(yrpgEbgtFlow);
                }
            }
        }

        logger.info("ReimSubmitEventServicePlugin:{} ",saveList.size());

        // One save call covers all collected records; with no matches the array is empty.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

        return IEventServicePlugin.super.handleEvent(evt);
    }





    /**
     * Get - A dynamic object under various conditions, with all fields of the entity loaded.
     *
     * @param entityName The target entity.
     * @param filters    Data filter.
     * @return Dynamic object.
     */
    private DynamicObject getDynamicObjectByMultiCondition(String entityName, QFilter... filters) {
        // The select list is built from the entity metadata, e.g. fields id and billno become
        // "id,billno", so every field is loaded; the filters are passed straight through.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
        return dynamicObject;
    }

}
