/*
 * Refreshes the offset, deductibletax and iteminoutamount cells for each row of the current bill's
 * expense entry. The one-argument method picks the entry by bill type and passes its row count to
 * the two-argument method, which redraws the cells.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.ErEntityTypeUtils;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.BillExpenseInfoFildKeyType;

public class InvoiceOffsetUtils {


    public static void updateItemOffset(IFormView view) {
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        String entityId = dataEntity.getDynamicObjectType().getName();

        // Bills of any other type are left untouched.
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            // 日常报销单业务单据体
            DynamicObjectCollection coll = BillExpenseInfoFildKeyType.DailyReimburse.getExpenseEntryEntities(dataEntity, 0);
            updateItemOffset(view, coll.size());
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            // 对公报销单业务单据体
            DynamicObjectCollection coll = BillExpenseInfoFildKeyType.PublicReimburse.getExpenseEntryEntities(dataEntity, 0);
            updateItemOffset(view, coll.size());
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            // 差旅报销单当前行程下的业务单据体
            int index = view.getModel().getEntryCurrentRowIndex("tripentry");
            DynamicObjectCollection coll = BillExpenseInfoFildKeyType.TripReimburse.getExpenseEntryEntities(dataEntity, index);
            updateItemOffset(view, coll.size());
        }
    }


    /**
     * Redraws rows 0 through size-1; a size of 0 does nothing.
     */
    public static void updateItemOffset(IFormView view, int size) {
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            view.updateView("offset", rowIndex);
            view.updateView("deductibletax", rowIndex);
            view.updateView("iteminoutamount", rowIndex);
        }
    }




}
