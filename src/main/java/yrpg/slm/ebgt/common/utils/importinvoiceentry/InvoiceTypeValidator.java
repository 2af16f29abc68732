/*
 * Checks, only in the mobile and PC supplement-invoice flows, that every selected invoice has the
 * same type. Any other import class returns without doing anything. On a mismatch it stores an
 * error-level InvoiceProcessResult in the context's result map under this class's name. A passing
 * check writes nothing.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 发票类型校验器
 */
public class InvoiceTypeValidator implements InvoiceValidator {

    @Override
    public void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context) {
        // The import class decides whether the check applies at all. isAssignableFrom also accepts
        // subclasses of either plugin base class.
        Class<?> importInvoiceClass = context.getImportInvoiceClass();
        // 手机端、PC端补充发票时校验选中的发票是否同一类型
        if (AbstractImportInvoiceSupplementMobBillPlugin.class.isAssignableFrom(importInvoiceClass) ||
                AbstractImportInvoiceSupplementPCBillPlugin.class.isAssignableFrom(importInvoiceClass)) {
            List<DynamicObject> selectItem = context.getSelectItem();
            // Primary keys are cast to Long, so a selected item with a different key type would
            // fail here. The Set also collapses duplicate selections.
            Set<Long> selectItemIds = selectItem.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
            // With nothing selected, the method returns before any type comparison, and no result
            // entry is written.
            if (selectItemIds == null || selectItemIds.isEmpty()) {
                return;
            }

            // The comparison itself is done by InvoiceUtils.isSameInvoiceType, using the ext
            // view's data entity, the selected ids and the context's invoice VOs.
            boolean sameInvoiceType = InvoiceUtils.isSameInvoiceType(context.getExtView().getModel().getDataEntity(true),
                    selectItemIds, context.getInvoiceVOs());
            if (!sameInvoiceType) {
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("选中的发票必须是同一种类型。", "InvoiceTypeValidator_0", "fi-er-business"));
                processResult.getProcessResult().add(processMessage);
                // The entry is keyed by this class's fully qualified name, which gives each
                // validator its own slot in the result map.
                context.getInvoiceResult().put(this.getClass().getName(), processResult);
            }
        }
    }
}
