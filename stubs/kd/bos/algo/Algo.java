// Stand-in for the Kingdee Cosmic platform: the DataSet operations (filter, select, join) hand on to an in-memory H2
// database: the rows go into tables a (and b), the SQL runs there and its result is the new DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Algo {
    private static Connection connection;

    private Algo() {
    }

    static synchronized DataSet query(String sql, DataSet a, DataSet b) {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
            }
            table("a", a);
            if (b != null) {
                table("b", b);
            }
            List<Row> rows = new ArrayList<>();
            List<String> columns = new ArrayList<>();
            try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
                }
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= columns.size(); i++) {
                        Object v = rs.getObject(i);
                        row.put(columns.get(i - 1), v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v);
                    }
                    rows.add(new Row(row));
                }
            }
            return new DataSet(rows, columns);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    private static void table(String name, DataSet data) throws SQLException {
        List<Row> rows = data.rest();
        Set<String> columns = new LinkedHashSet<>(rows.isEmpty() ? data.columns : List.of());
        rows.forEach(r -> columns.addAll(r.values().keySet()));
        List<String> defs = new ArrayList<>();
        for (String c : columns) {
            Object sample = rows.stream().map(r -> r.values().get(c)).filter(v -> v != null).findFirst().orElse(null);
            String type = sample instanceof Integer || sample instanceof Long ? "bigint" : sample instanceof Number ? "decfloat"
                    : sample instanceof Boolean ? "boolean" : sample instanceof Date ? "timestamp" : "varchar";
            defs.add("\"" + c + "\" " + type);
        }
        try (Statement st = connection.createStatement()) {
            st.execute("drop table if exists " + name);
            st.execute("create table " + name + " (" + (defs.isEmpty() ? "\"_\" int" : String.join(",", defs)) + ")");
        }
        if (rows.isEmpty()) {
            return;
        }
        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        try (PreparedStatement ps = connection.prepareStatement("insert into " + name + " values (" + marks + ")")) {
            for (Row r : rows) {
                int i = 1;
                for (String c : columns) {
                    Object v = r.values().get(c);
                    ps.setObject(i++, v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v);
                }
                ps.executeUpdate();
            }
        }
    }
}
