// Stand-in for the Kingdee Cosmic platform: the rows of a query, read once as an iterator.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private int position;
    /** The columns of a DataSet that the operations made: an empty one keeps them. */
    final List<String> columns;

    public DataSet(List<Row> rows) {
        this(rows, new ArrayList<>());
    }

    DataSet(List<Row> rows, List<String> columns) {
        this.rows = rows;
        this.columns = columns;
    }

    public static DataSet of(List<DynamicObject> records) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject r : records) {
            rows.add(new Row(new LinkedHashMap<>(r.values())));
        }
        return new DataSet(rows);
    }

    public static DataSet ofMaps(List<Map<String, Object>> maps) {
        List<Row> rows = new ArrayList<>();
        maps.forEach(m -> rows.add(new Row(m)));
        return new DataSet(rows);
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** A new DataSet over the rows not yet read. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(position, rows.size())), columns);
    }

    @Override
    public void close() {
        position = rows.size();
    }

    public boolean isEmpty() {
        return position >= rows.size();
    }

    /** The rows not yet read that meet the condition (an SQL condition over the fields). */
    public DataSet filter(String condition) {
        return Algo.query("select * from a where " + condition, this, null);
    }

    /** The rows not yet read with the given fields and expressions ("expr alias, ..."). */
    public DataSet select(String fields) {
        return Algo.query("select " + fields + " from a", this, null);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** The rows not yet read (for the DataSet operations). */
    List<Row> rest() {
        return rows.subList(position, rows.size());
    }

    /** A new DataSet of the rows not yet read, each distinct row once. */
    public DataSet distinct() {
        List<Row> distinct = new ArrayList<>();
        java.util.Set<Map<String, Object>> seen = new java.util.HashSet<>();
        for (Row r : rows.subList(position, rows.size())) {
            if (seen.add(r.values())) {
                distinct.add(r);
            }
        }
        return new DataSet(distinct);
    }

    /** The number of rows not yet read with a value in the field (each value once if distinct). */
    public int count(String field, boolean distinct) {
        List<Object> values = new ArrayList<>();
        for (Row r : rows.subList(position, rows.size())) {
            if (r.get(field) != null && !(distinct && values.contains(r.get(field)))) {
                values.add(r.get(field));
            }
        }
        return values.size();
    }
}
