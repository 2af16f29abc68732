/*
 * Defines a group_concat aggregate that joins a group's values into one comma-separated string,
 * built in a StringBuilder into which partial results are merged.
 */
package yrpg.slm.ebgt.plugin.other;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

public class GroupConcatFunction extends CustomAggFunction<StringBuilder> {

    public GroupConcatFunction() {
        super("group_concat", DataType.StringType);
    }

    @Override
    public StringBuilder newAggValue() {
        return new StringBuilder();
    }

    @Override
    public StringBuilder addValue(StringBuilder aggValue, Object value) {
        if (aggValue.length() == 0) {
            aggValue.append(value);
        } else {
            aggValue.append(",").append(value);
        }
        return aggValue;
    }

    @Override
    public StringBuilder combineAggValue(StringBuilder aggValue, StringBuilder aggValue2) {
        // A comma goes between two partial results only when both are non-empty, so ab merged with
        // an empty one stays ab. The first builder is changed and returned.
        return aggValue.length() == 0 || aggValue2.length() == 0 ? aggValue.append(aggValue2) : aggValue.append(",").append(aggValue2);
    }

    @Override
    public Object getResult(StringBuilder aggValue) {
        return aggValue.toString();
    }
}
