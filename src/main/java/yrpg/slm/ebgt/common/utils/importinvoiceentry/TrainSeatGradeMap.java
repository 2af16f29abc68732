/*
 * Normalizes seat-class labels read from invoices into a smaller set of seat grades. It uses one
 * static lookup table, built once when the class loads, and a single lookup method that falls back
 * to its input. Keys and values both come from ResManager.loadKDString under the fi-er-business
 * project, so the table holds whatever text that call returns at class initialization and stays
 * fixed after that.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TrainSeatGradeMap {
    /**
     * Filled only in the static block below and never written again in this class; 24 is an
     * initial capacity hint, not a size limit.
     */
    private static final Map<String, String> map = new HashMap<>(24);

    static {
        // Keys carrying a prefix fold onto the plain grade; for example 新空调一等座 looks up to 一等座.
        // One value reused by several keys (硬卧 for 二等卧, 新空调硬卧 and 硬卧) lets differently worded
        // invoices reach the same grade.
        map.put(ResManager.loadKDString("新空调一等座", "TrainSeatGradeMap_0", "fi-er-business", new Object[0]), ResManager.loadKDString("一等座", "TrainSeatGradeMap_1", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("新空调二等座", "TrainSeatGradeMap_2", "fi-er-business", new Object[0]), ResManager.loadKDString("二等座", "TrainSeatGradeMap_3", "fi-er-business", new Object[0]));
        // An entry that maps a label to itself returns exactly what the default in
        // getTargetSeatGrade would return, so looking up an already plain grade such as 一等座 yields
        // 一等座 either way.
        map.put(ResManager.loadKDString("一等座", "TrainSeatGradeMap_1", "fi-er-business", new Object[0]), ResManager.loadKDString("一等座", "TrainSeatGradeMap_1", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("二等座", "TrainSeatGradeMap_3", "fi-er-business", new Object[0]), ResManager.loadKDString("二等座", "TrainSeatGradeMap_3", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("二等卧", "TrainSeatGradeMap_4", "fi-er-business", new Object[0]), ResManager.loadKDString("硬卧", "TrainSeatGradeMap_5", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("新空调硬座", "TrainSeatGradeMap_6", "fi-er-business", new Object[0]), ResManager.loadKDString("硬座", "TrainSeatGradeMap_7", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("商务座特等座", "TrainSeatGradeMap_8", "fi-er-business", new Object[0]), ResManager.loadKDString("商务座", "TrainSeatGradeMap_9", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("高级软卧", "TrainSeatGradeMap_10", "fi-er-business", new Object[0]), ResManager.loadKDString("高级软卧", "TrainSeatGradeMap_10", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("软卧", "TrainSeatGradeMap_11", "fi-er-business", new Object[0]), ResManager.loadKDString("软卧", "TrainSeatGradeMap_11", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("硬卧", "TrainSeatGradeMap_5", "fi-er-business", new Object[0]), ResManager.loadKDString("硬卧", "TrainSeatGradeMap_5", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("硬座", "TrainSeatGradeMap_7", "fi-er-business", new Object[0]), ResManager.loadKDString("硬座", "TrainSeatGradeMap_7", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("无座", "TrainSeatGradeMap_12", "fi-er-business", new Object[0]), ResManager.loadKDString("无座", "TrainSeatGradeMap_12", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("动卧", "TrainSeatGradeMap_13", "fi-er-business", new Object[0]), ResManager.loadKDString("动卧", "TrainSeatGradeMap_13", "fi-er-business", new Object[0]));

        // The second group adds more prefixed and combined labels: 硬卧代硬座 and 新空调硬座快速 both resolve
        // to 硬座, and 空调软座 and 新空调软座 both resolve to 软座.
        map.put(ResManager.loadKDString("新空调软座", "TrainSeatGradeMap_14", "fi-er-business", new Object[0]), ResManager.loadKDString("软座", "TrainSeatGradeMap_15", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("新空调硬卧", "TrainSeatGradeMap_16", "fi-er-business", new Object[0]), ResManager.loadKDString("硬卧", "TrainSeatGradeMap_5", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("新空调硬卧", "TrainSeatGradeMap_16", "fi-er-business", new Object[0]), ResManager.loadKDString("硬卧", "TrainSeatGradeMap_5", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("新空调软卧", "TrainSeatGradeMap_17", "fi-er-business", new Object[0]), ResManager.loadKDString("软卧", "TrainSeatGradeMap_11", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("软座", "TrainSeatGradeMap_15", "fi-er-business", new Object[0]), ResManager.loadKDString("软座", "TrainSeatGradeMap_15", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("商务座", "TrainSeatGradeMap_9", "fi-er-business", new Object[0]), ResManager.loadKDString("商务座", "TrainSeatGradeMap_9", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("新空软卧", "TrainSeatGradeMap_18", "fi-er-business", new Object[0]), ResManager.loadKDString("软卧", "TrainSeatGradeMap_11", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("空调软座", "TrainSeatGradeMap_19", "fi-er-business", new Object[0]), ResManager.loadKDString("软座", "TrainSeatGradeMap_15", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("特等座", "TrainSeatGradeMap_20", "fi-er-business", new Object[0]), ResManager.loadKDString("特等座", "TrainSeatGradeMap_20", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("硬卧代硬座", "TrainSeatGradeMap_21", "fi-er-business", new Object[0]), ResManager.loadKDString("硬座", "TrainSeatGradeMap_7", "fi-er-business", new Object[0]));
        map.put(ResManager.loadKDString("新空调硬座快速", "TrainSeatGradeMap_22", "fi-er-business", new Object[0]), ResManager.loadKDString("硬座", "TrainSeatGradeMap_7", "fi-er-business", new Object[0]));
    }

    /**
     * Returns the mapped grade when the exact text is a key and otherwise the argument itself, so
     * an unlisted label such as 一等卧 passes through unchanged. A null argument returns null,
     * because no null key is ever stored. Matching is exact, so extra spaces or different wording
     * miss the table.
     */
    public static String getTargetSeatGrade(String invoiceCloudSeatGrade) {
        return map.getOrDefault(invoiceCloudSeatGrade, invoiceCloudSeatGrade);
    }
}
