/*
 * After the operation's transaction, this plugin scans the collected error and validation messages
 * for the negative-balance text. If that text is found, it runs the "slmunsubmit" operation on the
 * records that succeeded, so none of the batch is left half processed, and then throws.
 * onPreparePropertys runs earlier and loads every field of the bill for the operation.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.plugin.Plugin;

public class EbgtSubmitAfterAutoPushCancelOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 获取接口字段清单arg
        super.onPreparePropertys(e);

        // 获取当前字段清单
        List<String> fieldKeys = e.getFieldKeys();

        // 增加属性字段，全部属性字段
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Get the OperationResult from the parent class
        OperationResult operationResult = this.operationResult;
        List<IOperateInfo> error = operationResult.getAllErrorOrValidateInfo();
        // This runs only when at least one record failed or did not pass validation; otherwise
        // nothing is undone.
        if (error.size() > 0) {
            // 获取执行操作的数据包
            e.getDataEntities();
            List<Object> allSuccessId = operationResult.getSuccessPkIds();
            // 获取当前表单id
            String entityName = this.billEntityType.getName();
            boolean flag = false;
            for (IOperateInfo err : error) {
                String message = err.getMessage();
                // This is a substring match, so any single error containing this phrase triggers
                // the withdrawal, whatever the other errors say.
                if (message.contains("不允许有负数余额")) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                // 执行撤回
                OperationServiceHelper.executeOperate("slmunsubmit", entityName, allSuccessId.toArray(), OperateOption.create());
                // Throwing after the withdrawal reports the negative-balance message to the user
                // as a business exception.
                throw new KDBizException("不允许有负数余额");
            }
        }

    }





}
