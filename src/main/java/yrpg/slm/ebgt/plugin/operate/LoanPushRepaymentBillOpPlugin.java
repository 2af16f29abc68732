/*
 * When the loanpush operation finishes, the selected loan bills are pushed to repayment bills with
 * the conversion rule looked up by a static code, and the new bills are saved in the same call. A
 * push failure is logged and thrown as KDBizException. The saved repayment bills are then
 * reloaded. Each bill whose period does not contain the current date, or whose yrpg_entry2_status
 * is B, is collected, and all collected bills are removed in one delete operation.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.common.utils.BOTPUtils;
import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.common.utils.DateUtils;
import yrpg.slm.ebgt.plugin.other.AutoGenerateBudgetSummaryConvertPlugin;

/**
 * 功能描述 借款推送还款单
 */
public class LoanPushRepaymentBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private final static Log logger = LogFactory.getLog(AutoGenerateBudgetSummaryConvertPlugin.class);

    /**
     * 界面要加载的字段
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds every field key of the operated bill type, so all its fields are present on the
        // entities given to the later events.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 获取当前操作的标识
        String operationKey = e.getOperationKey();
        // Other operation keys do nothing here.
        if (operationKey.equals("loanpush")) {
            List<ExtendedDataEntity> selectedRows = e.getSelectedRows();

            // 创建一个集合的大小
            List<ListSelectedRow> selectedRowsList = new ArrayList<>(selectedRows.size());
            // 获取所有选中的ID
            for (ExtendedDataEntity selectedRow : selectedRows) {
                Object pkValue = selectedRow.getDataEntity().getPkValue();
                ListSelectedRow selectedRowListSingle = new ListSelectedRow(pkValue);
                selectedRowsList.add(selectedRowListSingle);
            }

            PushArgs pushArgs = new PushArgs();
            // 来源对象
            pushArgs.setSourceEntityNumber("yrpg_ebgt_loanbill");
            // 目标对象
            String targetCode = "yrpg_ebgt_repaybill";
            pushArgs.setTargetEntityNumber(targetCode);
            // 是否生成下推报告
            pushArgs.setBuildConvReport(true);
            // 单据转换规则
            pushArgs.setRuleId(CommonUtils.getNumberByStaticCode("KEY_CONVERT_ID_LOANBILL_TO_REPAYBILL"));

            // 指定行
            pushArgs.setSelectedRows(selectedRowsList);

            // 写入目标单据
            ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
            // Failure is raised as a business exception, so the message reaches the caller as an
            // error and nothing below runs.
            if (!pushResult.isSuccess()) {
                String failMessage = BOTPUtils.getFailMessage(pushResult);
                logger.info("LoanPushRepaymentBillOpPlugin:{}", failMessage);
                throw new KDBizException(failMessage);
            }

            // 加载目标单据
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
            pushResult.loadTargetDataObjects(new IRefrencedataProvider() {

                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                    BusinessDataReader.loadRefence(objs, dType);
                }
            }, targetMainType);

            // 获取所有加载的目标单据
            Object[] targetids = pushResult.getTargetBillIds().toArray();
            // Reloads the saved repayment bills by id; both checks below read this copy.
            DynamicObject[] targetBillObjs = BusinessDataServiceHelper.load(targetids, targetMainType);

            // Primary keys of the bills to delete; a key is added once for each check the bill
            // fails.
            List<Object> deleteList = new ArrayList<>();
            for (int i = 0; i < targetBillObjs.length; i++) {
                DynamicObject repayment = targetBillObjs[i];
                DynamicObject period = repayment.getDynamicObject("yrpg_period");
                BigDecimal amount = repayment.getBigDecimal("yrpg_repay_amount");
                // A bill without a period skips the date check and is judged only by its status.
                if (period != null) {
                    // 若此时实际操作日期不在所填的期间内，则需要生成报错日志，且删除对应的还款计划
                    Date begindate = period.getDate("begindate");
                    Date enddate = period.getDate("enddate");
                    // 获取期间结束日期
                    enddate = DateUtils.getStartOrEndDate(enddate, true);
                    // 实际操作日期
                    Date currentDate = new Date();
                    // A bill is kept only when begindate <= now <= enddate. A push made before the
                    // period starts or after its adjusted end marks the bill for deletion.
                    if (currentDate.compareTo(begindate) < 0 || currentDate.compareTo(enddate) > 0) {
                        deleteList.add(repayment.getPkValue());
                        logger.error("LoanPushRepaymentBillOpPlugin:{}", "金额为" + amount + "期间不符合,还款单删除一条！");
                    }
                }

                String yrpgEntry2Status = repayment.getString("yrpg_entry2_status");
                // This status check runs whether or not the period check already marked the bill.
                if ("B".equals(yrpgEntry2Status)) {
                    // 若此时还款单里还款计划分录的关闭行的值为“B”（表示关闭行是），则需要生成报错日志，且删除对应的还款计划
                    deleteList.add(repayment.getPkValue());
                    logger.error("LoanPushRepaymentBillOpPlugin:{}", "金额为" + amount + "为已关闭行,还款单删除一条！");
                }

            }

            // Delete runs only when something was marked. Its result is not checked, so it does
            // not change this operation's outcome.
            if (deleteList.size() > 0) {
                OperateOption option = OperateOption.create();
                OperationServiceHelper.executeOperate("delete", "yrpg_ebgt_repaybill", deleteList.toArray(), option);
            }

        }
    }


}
