/*
 * Writes payment progress from payment bills back onto travel-system reimbursement records when a
 * payment-bill event fires. handleEvent turns the event's business keys into payment-bill ids and
 * loads those bills. For each bill it looks up the daily and public reimbursement bills whose bill
 * number equals the payment bill's source bill number. Each match goes to writeBackToEbgtReim,
 * which finds the yrpg_ebgt_reimbursement record linked to that bill and copies the amounts and a
 * status label onto it. Updated records are gathered in one list and saved in a single call after
 * the loop.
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

public class CasPaybillPayEventServicePlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(CasPaybillPayEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        EntityEvent  entityEvent = (EntityEvent) evt;

        entityEvent.getSource();
        List<String> businesskeys = entityEvent.getBusinesskeys();
        List<DynamicObject> saveList = new ArrayList<>();
        // Keys that are not valid longs are logged and dropped instead of failing the event; for
        // keys ["123", "abc"] the filter receives only [123].
        Long[] longArray = businesskeys.stream().map(s -> {
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                logger.error("Error parsing string to long:{}", s);
                return null;
            }
        }).filter(Objects::nonNull).toArray(Long[]::new);

        QFilter qFilterer = new QFilter("id", "in", longArray);
        DynamicObject []casPaybills =  CommonUtils.getDynamicObjectArrayByMultiCondition("cas_paybill", qFilterer);
        for ( DynamicObject paybill : casPaybills){
            //按付款单的源单编号查找对应的报销单
            String sourcebillnumber = String.valueOf(paybill.getString("sourcebillnumber"));
            QFilter qFilterER = new QFilter("billno", "=" , sourcebillnumber);
            // Both bill types are queried with the same bill-number filter, so one payment bill
            // can update up to two travel records, the public one added first.
            DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_dailyreimbursebill", qFilterER);

            DynamicObject erPublicreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_publicreimbursebill", qFilterER);

            if( erPublicreimbursebill != null){
                DynamicObject dynamicObject = writeBackToEbgtReim(erPublicreimbursebill);
                if (dynamicObject != null) {
                    saveList.add(dynamicObject);
                }

            }

            if( erDailyreimbursebill != null){
                DynamicObject dynamicObject = writeBackToEbgtReim(erDailyreimbursebill);
                if (dynamicObject != null) {
                    saveList.add(dynamicObject);
                }

            }


        }
        // Saving happens once after the loop; when nothing matched, the array passed here is
        // empty.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        return IEventServicePlugin.super.handleEvent(evt);
    }
    /**
     * 将报销单的付款金额和状态回写到差旅系统报销单
     */
    private DynamicObject writeBackToEbgtReim(DynamicObject erPublicreimbursebill) {
        // The link to the travel record is stored as text, so the bill's numeric id is turned into
        // a string before matching yrpg_reim_id1. The method returns null when no travel record
        // carries that id, and the caller then skips it.
        long id1 = erPublicreimbursebill.getLong("id");
        QFilter qFilter = new QFilter("yrpg_reim_id1", "=" , String.valueOf(id1));
        DynamicObject yrpgEbgtReimbursement = getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
        if( yrpgEbgtReimbursement != null){
            logger.info("CasPaybillPayEventServicePlugin yrpgEbgtReimbursement:{} ",yrpgEbgtReimbursement.getString("billno"));
            yrpgEbgtReimbursement.set("yrpg_payedamount",  erPublicreimbursebill.get("payedamount"));
            yrpgEbgtReimbursement.set("yrpg_notpayamount",  erPublicreimbursebill.get("notpayamount"));
            String billstatus = erPublicreimbursebill.getString("billstatus");
            String xystate = "";
            switch(billstatus){
                case "A":
                    xystate = "暂存";
                    break;
                case "B":
                    xystate = "已提交";
                    break;
                case "C":
                    xystate = "审核中";
                    break;
                case "D":
                    xystate = "审核未通过";
                    break;
                case "E":
                    xystate = "审核通过";
                    break;
                case "F":
                    xystate = "等待付款";
                    break;
                case "G":
                    xystate = "已付款";
                    break;
                case "H":
                    xystate = "废弃";
                    break;
                case "I":
                    xystate = "关闭";
                    break;
                default:
                    break;
            }

            yrpgEbgtReimbursement.set("yrpg_xystate", xystate);

        }
        return yrpgEbgtReimbursement;


    }

    /**
     * Loads one record of the named entity with every field its metadata lists, so callers can
     * read any property; callers treat a null result as no match.
     */
    private DynamicObject getDynamicObjectByMultiCondition(String entityName, QFilter... filters) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName,
                String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()),
                filters);
        return dynamicObject;
    }


}
