/*
 * Wraps the platform's bill conversion (push) and operation services. pushAndSave turns selected
 * source rows into target bills and saves them, getFailMessage turns its result into readable
 * text, getTargetDataObjects loads the created target bills through QueryUtils, and
 * targetBillsSubmitAndAudit submits and then audits them. The three helpers after pushAndSave
 * return an empty value for null or empty input, so one step's result can be passed to the next
 * without checks.
 */
package yrpg.slm.ebgt.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class BOTPUtils {

    public static ConvertOperationResult pushAndSave(String sourceBill, String targetBill, List<ListSelectedRow> selectedRows, String ruleId) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceBill);
        pushArgs.setTargetEntityNumber(targetBill);
        pushArgs.setSelectedRows(selectedRows);
        // A null or blank ruleId leaves the rule unset instead of passing an empty id.
        if (StringUtils.isNotBlank(ruleId)) {
            pushArgs.setRuleId(ruleId);
        }
        pushArgs.setHasRight(true);
        // The conversion report fills getBillReports, which getFailMessage reads for each source
        // bill.
        pushArgs.setBuildConvReport(true);
        // Auto save persists the target bills, so the ids from getTargetBillIds can be loaded
        // afterwards in getTargetDataObjects.
        pushArgs.setAutoSave(true);

        return ConvertServiceHelper.pushAndSave(pushArgs);
    }

    public static String getFailMessage(ConvertOperationResult pushResult) {
        if (pushResult == null) {
            return "";
        }
        String errMessage = pushResult.getMessage();
        List<String> billMessageList = new ArrayList<>();
        // Only failed reports are collected. The list prints through List.toString, so one failed
        // bill B001 gives text like "[B001：reason]".
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()) {
                billMessageList.add(String.format("%s：%s", billReport.getBillNo(), billReport.getFailMessage()));
            }
        }
        return String.format("下推失败：%s，各单错误报告：%s", errMessage, billMessageList);
    }

    /**
     * 获取生成的下游单ID，最后加载数据返回
     *
     * @param pushResult 下推结果
     * @return 下游单数据
     */
    public static DynamicObject[] getTargetDataObjects(ConvertOperationResult pushResult) {
        if (pushResult == null) {
            // Returns an empty array rather than null, so the result can go straight into
            // targetBillsSubmitAndAudit, which returns "" for it.
            return new DynamicObject[0];
        }
        String targetBillFormId = pushResult.getTargetBillFormId();
        Set<Object> targetBillIds = pushResult.getTargetBillIds(); // 获取所有的下游单
        return QueryUtils.load(targetBillIds.toArray(), targetBillFormId);
    }

    /**
     * 提交并审核下游单据，返回错误明细
     *
     * @param targetBills 下游单
     * @param targetBill  下游单实体标识
     * @return 错误明细
     */
    public static String targetBillsSubmitAndAudit(DynamicObject[] targetBills, String targetBill) {
        if (ArrayUtils.isEmpty(targetBills)) {
            return "";
        }
        // Submit runs first. On failure the platform's error text is joined with the validation
        // message and errors, and the method returns without auditing.
        OperationResult opResult = OperationServiceHelper.executeOperate("submit", targetBill, targetBills);
        if (!opResult.isSuccess()) {
            String errorMessage = "";
            ValidateResultCollection validateResult = opResult.getValidateResult();
            if (validateResult != null) {
                errorMessage = validateResult.getMessage() + validateResult.getValidateErrors();
            }
            return opResult.getAllErrorOrValidateInfo() + errorMessage;
        } else {
            // Audit runs only after a successful submit. An empty string from this method means
            // both steps succeeded.
            opResult = OperationServiceHelper.executeOperate("audit", targetBill, targetBills);
            if (!opResult.isSuccess()) {
                String errorMessage = "";
                ValidateResultCollection validateResult = opResult.getValidateResult();
                if (validateResult != null) {
                    errorMessage = validateResult.getMessage() + validateResult.getValidateErrors();
                }
                return opResult.getAllErrorOrValidateInfo() + errorMessage;
            }
        }
        return "";
    }
}
