/*
 * Moves write-off rows whose `sourcesign` is true to the front of the `writeoffmoney` entry,
 * renumbers the moved rows' `seq` and refreshes the entry in the view. Nothing happens unless the
 * model has all three properties, the `writeoffapply` entry has rows and at least one row has a
 * source. On mobile bill views it also calls the show/hide hook, whose body is empty.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.MobileBillView;

/**
 * 核销分录的Util
 */
public class WriteOffMoneyUtils {

    /**
     * 对核销分录进行排序, 将有源单据的排在前面
     * @param view 核销单界面
     */
    public static void sortWriteOffEntry(IFormView view) {
        IDataModel model = view.getModel();
        IDataEntityProperty writeOffMoney = model.getProperty("writeoffmoney");
        IDataEntityProperty sourceSign = model.getProperty("sourcesign");
        IDataEntityProperty applyOffMoney = model.getProperty("writeoffapply");
        if (writeOffMoney != null && applyOffMoney != null && sourceSign != null) {
            DynamicObjectCollection applyOffEntry = model.getEntryEntity("writeoffapply");
            // No apply rows, or no row with a source, means the order is left as it is.
            if (applyOffEntry.size() == 0) {
                return;
            }
            DynamicObjectCollection writeOffEntry = model.getEntryEntity("writeoffmoney");
            if (writeOffEntry.parallelStream().noneMatch(r -> r.getBoolean("sourcesign"))) {
                return;
            }
            // `j` marks the end of the source-row block. Example: flags [F1,T2,F3,T4] become
            // [T2,F1,F3,T4] and then [T2,T4,F3,F1]. Source rows keep their order, but other rows
            // may not. Only swapped positions get a new `seq`.
            int j = 0;
            for (int i = 0; i < writeOffEntry.size(); i++) {
                DynamicObject row = writeOffEntry.get(i);
                if (row.getBoolean("sourcesign")) {
                    Collections.swap(writeOffEntry, i, j);
                    writeOffEntry.get(i).set("seq", i + 1);
                    writeOffEntry.get(j).set("seq", ++j);
                }
            }
            // The entry is refreshed after the reorder so the view shows the new order and
            // sequence numbers.
            view.updateView("writeoffmoney");
            if (view instanceof MobileBillView) {
                hiddenOrShowWriteOff(model, view, false);
            }
        }
    }

    /**
     * 移动端核销分录显示控制，当前不做处理
     * @param model 核销单数据
     * @param view 核销单视图
     * @param show 是否展示核销分录
     */
    public static void hiddenOrShowWriteOff(IDataModel model, IFormView view, boolean show) {
    }
}
