/*
 * Operation service plugin that adds every field of the invoice entry and the flow entry
 * yrpg_bfinfoentity11 to the loaded field keys, then registers SWKValidator for the operation it
 * is bound to. The field keys are prepared before validation, so the validator can read both
 * entries on each bill it checks.
 */
package yrpg.slm.ebgt.plugin.form.SWK;

import java.util.Set;

import kd.bos.entity.EntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sdk.plugin.Plugin;

public class SWKValidateBeforeSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * 设置操作的属性列表的附加字段
     * @param e 属性包含操作字段对参数。
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        //设置保关单入境单字段加入预加载字段
        Set<String> invoiceFields = billEntityType.getAllEntities().get("invoiceentry")
                .getFields().keySet();
        e.getFieldKeys().addAll(invoiceFields);

        // 设置保关流水信息加入预加载字段
        Set<String> binfoFields = billEntityType.getAllEntities().get("yrpg_bfinfoentity11")
                .getFields().keySet();
        e.getFieldKeys().addAll(binfoFields);

    }

    /**
     * 当发生验证事件时可能发生。
     * 通过实现此事件处理程序，您可以修改验证事件的参数并自定义业务对象验证逻辑。
     * @param e 验证事件 e。
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //提交校验
        e.addValidator(new SWKValidator());
    }
}
