// Stand-in for the Kingdee Cosmic platform: a custom aggregate function of a DataSet group-by. The host starts a value per
// group and partition (newAggValue), adds each row's value (addValue), combines the partitions (combineAggValue) and
// gives the result (getResult).
package kd.bos.algo;

public abstract class CustomAggFunction<T> {
    private final String name;
    private final DataType resultType;

    protected CustomAggFunction(String name, DataType resultType) {
        this.name = name;
        this.resultType = resultType;
    }

    public String getName() {
        return name;
    }

    public DataType getResultType() {
        return resultType;
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T aggValue, T aggValue2);

    public abstract Object getResult(T aggValue);
}
