/*
 * Responds to an audit event on daily reimbursement bills by marking related yrpg_ebgt_application
 * records as closed for reimbursement. Bill ids from the event load er_dailyreimbursebill records.
 * Each bill's linked yrpg_ebgt_reimbursement, found through yrpg_reim_id1, supplies application
 * ids from its yrpg_mxnoasso_report entries. All those applications get yrpg_ifreimclose set and
 * saved, and the ones whose yrpg_ifebgtreimclose is also true then run the closebill operation. A
 * separate private method builds an invoice and attachment payload for a daily reimbursement bill
 * and sends it to the rim FpzsService save service.
 */
package yrpg.slm.ebgt.plugin.other;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import yrpg.slm.ebgt.common.utils.CommonUtils;

public class ReimAuditEventServicePlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(ReimAuditEventServicePlugin.class);


    @Override
    public Object handleEvent(KDBizEvent evt) {
        EntityEvent entityEvent = (EntityEvent) evt;
        // 获取单据ID：
        List<String> businesskeys = entityEvent.getBusinesskeys();
        List<DynamicObject> saveList = new ArrayList<>();


        // Keys that do not parse as longs are logged as errors and dropped before the in-filter is
        // built.
        Long[] longArray = businesskeys.stream()
                .map(s1 -> {
                    try {
                        return Long.parseLong(s1); // 将字符串转换为 long
                    } catch (NumberFormatException e) {
                        // 处理转换失败的情况
                        logger.error("Error parsing string to long:{}", s1);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toArray(Long[]::new);


        QFilter qFilterer = new QFilter("id", "in", longArray);
        DynamicObject[] erDailyreimbursebills = CommonUtils.getDynamicObjectArrayByMultiCondition("er_dailyreimbursebill", qFilterer);
        // Application ids are gathered across all bills into one list, so a single query loads
        // every application; repeated ids are kept as they come.
        ArrayList<Long> longs = new ArrayList<>();
        for (DynamicObject erDailyreimbursebill : erDailyreimbursebills) {
            //获取单据主键
            String pkValue = String.valueOf(erDailyreimbursebill.getLong("id"));

            //获取上游报销单
            QFilter qFilter = new QFilter("yrpg_reim_id1", "=", pkValue);
            DynamicObject yrpgEbgtReimbursement = getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);

            if (yrpgEbgtReimbursement != null){
                logger.info("ReimSubmitEventServicePlugin yrpgEbgtReimbursement:{} ",yrpgEbgtReimbursement.getString("billno"));
                long id = yrpgEbgtReimbursement.getLong("id");
                DynamicObjectCollection yrpgMxnoassoReport = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_mxnoasso_report");

                for (DynamicObject reportEntity : yrpgMxnoassoReport) {
                    String yrpgApplicationid = reportEntity.getString("yrpg_applicationid");
                    // Empty ids are skipped. A non-empty value that is not a number makes
                    // Long.valueOf throw NumberFormatException, which is not caught here.
                    if (StringUtils.isNotEmpty(yrpgApplicationid)){
                        longs.add(Long.valueOf(yrpgApplicationid));
                    }
                }
            }
        }

        // Example: entries holding "501", "" and "502" yield the filter id in (501, 502).
        QFilter qFilterweibao = new QFilter("id", "in", longs.toArray());
        DynamicObject[] applications = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_ebgt_application", qFilterweibao);
        for (DynamicObject application : applications) {
            boolean yrpgIfebgtreimclose = application.getBoolean("yrpg_ifebgtreimclose");
            // yrpg_ifreimclose is set on every loaded application, and these are saved before the
            // closebill operation is run.
            application.set("yrpg_ifreimclose",true);
            saveList.add(application);
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

        ArrayList<DynamicObject> closeList = new ArrayList<>();
        // Since yrpg_ifreimclose was just set true on each of these objects, the test reduces to
        // yrpg_ifebgtreimclose: an application with that flag false is saved but not closed.
        for (DynamicObject application : applications) {
            boolean yrpgIfebgtreimclose = application.getBoolean("yrpg_ifebgtreimclose");
            boolean yrpgItreimclose = application.getBoolean("yrpg_ifreimclose");
            if (yrpgIfebgtreimclose && yrpgItreimclose){
                closeList.add(application);
            }
        }

        // The options set ignorewarn, ignoreinteraction, ishasright and skipCheckDataPermission to
        // true for the closebill call.
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));

        OperationResult closeResult = OperationServiceHelper.executeOperate("closebill", "yrpg_ebgt_application", closeList.toArray(new DynamicObject[0]), saveOption);
        List<IOperateInfo> allErrorOrValidateInfo = closeResult.getAllErrorOrValidateInfo();
        String error = "";
        // All error and validation messages are joined without separators and logged at info
        // level; with no messages, the log shows an empty value.
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            String message = iOperateInfo.getMessage();
            error = error+message;
        }
        logger.info("ReimAuditEventServicePlugin:{} ",error);

        return IEventServicePlugin.super.handleEvent(evt);
    }

    private void upLoadAttachementToFPY(DynamicObject dataEntity) {

        // Reads the invoice entries of the given bill; each entry contributes one invoiceData
        // item, plus one attachData item for each attached file.
        DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        JSONObject dataObject = new JSONObject();
        dataObject.put("billId", dataEntity.getString("id"));
        dataObject.put("billNo", dataEntity.getString("billno"));
        dataObject.put("billType", "er_dailyreimbursebill");
        // Fixed resource and status codes are sent with every payload.
        dataObject.put("resource", "4");
        dataObject.put("status", "60");

        //已接入影像系统的单据传入entityId
        DynamicObject rimExpenseDB = CommonUtils.getDynamicObjectByMultiCondition("rim_expense", new QFilter("expense_id", "=", dataEntity.getString("id")));
        // entityId is added only when a rim_expense record with expense_id equal to this bill's id
        // exists and its entityid is not empty.
        if (rimExpenseDB != null && kd.bos.dataentity.utils.StringUtils.isEmpty(rimExpenseDB.getString("entityid")) == false) {
            dataObject.put("entityId", "er_dailyreimbursebill");
        }

        JSONArray invoiceArray = new JSONArray();
        JSONArray attacheArray = new JSONArray();
        for (DynamicObject invoiceentry : invoiceentrys) {
            JSONObject invoice = new JSONObject();
            String serialno = invoiceentry.getString("serialno");
            invoice.put("serialNo", serialno);
            invoiceArray.add(invoice);

            // yrpg_attachmentfield1 holds a collection whose rows reference the file object
            // through fbasedataid, from which url, name and type are read.
            DynamicObjectCollection invoiceAttachs = (DynamicObjectCollection) invoiceentry.get("yrpg_attachmentfield1");
            for (DynamicObject invoiceAttach : invoiceAttachs) {
                JSONObject attach = new JSONObject();
                DynamicObject attachObj = invoiceAttach.getDynamicObject("fbasedataid");
                String url = attachObj.getString("url");
                String name = attachObj.getString("name");
                String number = attachObj.getString("number");
                String type = attachObj.getString("type");
                attach.put("attachUrl", url);
                attach.put("attachName", name);
                // Each attachment repeats its invoice entry's serial number, which pairs it with
                // the matching invoiceData item.
                attach.put("serialNo", serialno);

                String typenum = "";
                // Maps the file extension to a numeric code, e.g. png gives "2" and docx gives
                // "5"; an extension not listed, such as zip, leaves the code as an empty string.
                // Matching is case-sensitive, so "PDF" also gives an empty code.
                switch (type) {
                    case "pdf":
                        //pdf
                        typenum = "1";
                        break;
                    case "jpg":
                    case "png":
                    case "jpeg":
                    case "bmp":
                    case "gif":
                        //jpg
                        typenum = "2";
                        break;
                    case "mp4":
                        typenum = "3";
                        break;
                    case "ofd":
                        typenum = "4";
                        break;
                    case "doc":
                    case "docx":
                        typenum = "5";
                        break;
                    case "xls":
                    case "xlsx":
                        typenum = "6";
                        break;
                    case "ppt":
                    case "pptx":
                        typenum = "7";
                        break;
                    case "txt":
                        typenum = "8";
                        break;
                    case "xml":
                        typenum = "9";
                        break;
                }

                attach.put("attachType", typenum);
                attacheArray.add(attach);
            }
        }
        dataObject.put("invoiceData", invoiceArray);
        dataObject.put("attachData", attacheArray);

        // The JSON payload is converted to a Map before it is passed as the single argument to the
        // rim FpzsService save service.
        Map<String, Object> hashMap = dataObject.toJavaObject(Map.class);
        logger.info("EbgtReimbursement2OpPlugin FPY:{}", hashMap.toString());
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save", new Object[]{hashMap});
        // Only the errcode field of the response is logged.
        logger.info("EbgtReimbursement2OpPlugin FPY result:{}", result.getString("errcode"));

        if ("0000".equals(result.getString("errcode"))) {

        }
    }


    /**
     * Get - A dynamic object under various conditions, with all fields of the entity loaded.
     *
     * @param entityName The target entity.
     * @param filters    Data filter.
     * @return Dynamic object.
     */
    private DynamicObject getDynamicObjectByMultiCondition(String entityName, QFilter... filters) {
        // The select list joins every field name from the entity metadata with commas, so the
        // returned object has all fields loaded; callers treat a null return as no match.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
        return dynamicObject;
    }

}
