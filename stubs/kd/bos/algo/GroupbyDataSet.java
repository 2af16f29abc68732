// Stand-in for the Kingdee Cosmic platform: a group-by of a DataSet with custom aggregates. The rows of a group come in
// two partitions (its first and second half), aggregated each and then combined, as the host's engine does.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    private final List<Object[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        aggs.add(new Object[]{function, field, alias});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row r : source) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(r.get(f));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Row>> g : groups.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                row.put(fields[i].toLowerCase(), g.getKey().get(i));
            }
            for (Object[] a : aggs) {
                row.put(((String) a[2]).toLowerCase(), aggregate((CustomAggFunction<?>) a[0], (String) a[1], g.getValue()));
            }
            rows.add(new Row(row));
        }
        return new DataSet(rows);
    }

    private static <T> Object aggregate(CustomAggFunction<T> f, String field, List<Row> rows) {
        int half = (rows.size() + 1) / 2;
        T first = f.newAggValue();
        T second = f.newAggValue();
        for (int i = 0; i < rows.size(); i++) {
            if (i < half) {
                first = f.addValue(first, rows.get(i).get(field));
            } else {
                second = f.addValue(second, rows.get(i).get(field));
            }
        }
        return f.getResult(rows.size() > 1 ? f.combineAggValue(first, second) : first);
    }
}
