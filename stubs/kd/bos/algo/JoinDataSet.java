// Stand-in for the Kingdee Cosmic platform: a full join of two DataSets: every row of each side, matched where the keys agree.
package kd.bos.algo;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private String leftKey;
    private String rightKey;
    private String fields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftKey = leftField;
        this.rightKey = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        StringBuilder sb = new StringBuilder();
        for (String f : leftFields) {
            sb.append(sb.length() == 0 ? "" : ",").append("a.").append(f);
        }
        for (String f : rightFields) {
            sb.append(sb.length() == 0 ? "" : ",").append("b.").append(f);
        }
        this.fields = sb.toString();
        return this;
    }

    public DataSet finish() {
        String on = " on a." + leftKey + " = b." + rightKey;
        return Algo.query("select " + fields + " from a left join b" + on + " union all select " + fields + " from a right join b" + on
                + " where a." + leftKey + " is null", left, right);
    }
}
