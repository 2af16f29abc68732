/*
 * Handles an entity event for public reimbursement bills by closing the applications linked to
 * them. handleEvent parses the event's business keys into ids and loads those bills. For each bill
 * it finds the internal reimbursement whose yrpg_reim_id1 holds the bill id, and collects the
 * application ids from that reimbursement's yrpg_mxnoasso_report entry. The applications are
 * marked yrpg_ifreimclose and saved. Those also flagged yrpg_ifebgtreimclose are then passed to
 * the closebill operation, and the operation's error messages are logged.
 */
package yrpg.slm.ebgt.plugin.other;

import java.util.ArrayList;
import java.util.List;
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
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import yrpg.slm.ebgt.common.utils.CommonUtils;

public class PublicAuditEventServicePlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(PublicAuditEventServicePlugin.class);
    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {

        // The cast assumes the event is an EntityEvent, which is what carries the business keys.
        EntityEvent evt = (EntityEvent) kdBizEvent;
        //获取事件元数据对象
        evt.getSource();
        List<String> businesskeys = evt.getBusinesskeys();
        List<DynamicObject> saveList = new ArrayList<>();
        //获取事件业务活动主键信息
        Long[] longArray = businesskeys.stream()
                .map(s -> {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException e) {
                        // Keys that are not numeric are logged and dropped, so the id list holds
                        // only parseable keys.
                        logger.error("Error parsing string to long:{}", s);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toArray(Long[]::new);

        // 使用 id 字段标识符创建 QFilter 对象
        QFilter qFilterer=new QFilter("id","in", longArray);
        // 查询符合条件的对公报销单据
        DynamicObject[] erPublicreimbursebills
                = CommonUtils.getDynamicObjectArrayByMultiCondition("er_publicreimbursebill",qFilterer);
        //创建一个数组，用于存放报销单关联的申请单的id
        ArrayList<Long> longs = new ArrayList<>();
        //遍历这些单据，并进行以下操作
        for (DynamicObject erPublicreimbursebill : erPublicreimbursebills) {
            // The id is turned into a string because yrpg_reim_id1 is compared with a string
            // value.
            String pkValue = String.valueOf(erPublicreimbursebill.getLong("id"));
            erPublicreimbursebill.getString("billno");
            // 按对公报销单主键查询关联的报销单
            QFilter qFilter = new QFilter("yrpg_reim_id1", "=", pkValue);
            // 根据条件获取符合条件的第一个对象
            DynamicObject yrpgEbgtReimbursement = getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
            // 收集报销单分录中关联的申请单id
            if (yrpgEbgtReimbursement != null) {
                logger.info("ReimSubmitEventServicePlugin yrpgEbgtReimbursement:{} ",yrpgEbgtReimbursement.getString("billno"));
                //报销单PK
                long id = yrpgEbgtReimbursement.getLong("id");
                // Each report entry may carry the id of an application as text.
                DynamicObjectCollection yrpgMxnoassoReport = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_mxnoasso_report");
                for (DynamicObject reportEntity : yrpgMxnoassoReport) {
                    String yrpgApplicationid = reportEntity.getString("yrpg_applicationid");
                    // Empty ids are skipped; non-empty ones must be numeric for Long.valueOf.
                    if (StringUtils.isNotEmpty(yrpgApplicationid)){
                        longs.add(Long.valueOf(yrpgApplicationid));
                    }
                }
            }
        }
        // 使用 id 字段标识符创建 QFilter 对象
        QFilter qFilterweibao=new QFilter("id","in", longs.toArray());
        // 查询符合条件的申请单据
        DynamicObject[] applications
                = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_ebgt_application",qFilterweibao);
        // Every loaded application is marked as closed by reimbursement and queued for a single
        // save call.
        for (DynamicObject application : applications) {
            application.set("yrpg_ifreimclose",true);
            saveList.add(application);
        }

        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));


        ArrayList<DynamicObject> closeList = new ArrayList<>();
        // yrpg_ifreimclose was set to true on these same objects above, so this check in effect
        // selects the applications whose yrpg_ifebgtreimclose is also true.
        for (DynamicObject application : applications) {
            boolean yrpgIfebgtreimclose = application.getBoolean("yrpg_ifebgtreimclose");
            boolean yrpgItreimclose = application.getBoolean("yrpg_ifreimclose");
            if (yrpgIfebgtreimclose && yrpgItreimclose){
                closeList.add(application);
            }
        }


        // 设置跳过选项，如是否忽略警告、是否忽略交互、是否已拥有权限等
        OperateOption saveOption = OperateOption.create();
        // These options tell the operation to skip warnings, interaction prompts, the right check
        // and the data permission check.
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        // closebill runs only on applications with both close flags set; applications with just
        // one flag stay open.
        OperationResult closeResult = OperationServiceHelper.executeOperate("closebill", "yrpg_ebgt_application", closeList.toArray(new DynamicObject[0]), saveOption);
        List<IOperateInfo> allErrorOrValidateInfo = closeResult.getAllErrorOrValidateInfo();
        String error = "";
        // The messages are joined with no separator into a single log line.
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            String message = iOperateInfo.getMessage();
            error =error+message;
        }
        logger.info("ReimAuditEventServicePlugin:{} ",error);

        // After the work above, the default handling from the interface decides the return value.
        return IEventServicePlugin.super.handleEvent(kdBizEvent);
    }

    /**
     * 获取指定实体中符合多个条件的第一个对象。
     *
     * @param entityName 实体名称。
     * @param filters 可变数量的 QFilter 对象，表示筛选条件。
     * @return 返回满足筛选条件的第一个实体对象，或者当不满足条件时返回 null。
     */
    private DynamicObject getDynamicObjectByMultiCondition(String entityName, QFilter... filters){
        // 加载实体的全部字段
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingle(entityName, String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
        // The field list is made from every field key in the entity's metadata, joined with
        // commas, so the object also carries the entry collection that handleEvent reads.
        return dynamicObject;
    }
}
