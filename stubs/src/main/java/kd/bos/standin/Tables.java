// Stand-in of the host platform: the database's own tables, kept in an in-memory H2 database.
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class Tables {

    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            // With DB_CLOSE_DELAY=-1, H2 keeps the named in-memory database while the JVM runs, so
            // this one connection and its tables outlast each statement.
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
        }
        return connection;
    }

    /** Creates the table with the columns of its rows, typed by their first values, and inserts the rows. */
    public static void seed(String table, JSONArray rows) {
        Map<String, String> columns = new LinkedHashMap<>();
        // A column takes the type of the first value seen for it: 1 gives bigint, 1.5 (a
        // BigDecimal) gives decimal(23,10), and null or text gives varchar(255).
        for (Object row : rows) {
            ((JSONObject) row).forEach((column, value) -> columns.putIfAbsent(column, value instanceof Integer || value instanceof Long
                    ? "bigint" : value instanceof BigDecimal ? "decimal(23,10)" : value instanceof Boolean ? "boolean" : "varchar(255)"));
        }
        List<String> names = new ArrayList<>(columns.keySet());
        update("create table if not exists " + table + " ("
                + names.stream().map(c -> c + " " + columns.get(c)).collect(Collectors.joining(", ")) + ")", Collections.emptyList());
        String insert = "insert into " + table + " (" + String.join(", ", names) + ") values ("
                + names.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
        for (Object row : rows) {
            update(insert, names.stream().map(((JSONObject) row)::get).collect(Collectors.toList()));
        }
    }

    /** Drops every table, when any was made. */
    public static synchronized void clear() {
        if (connection != null) {
            update("drop all objects", Collections.emptyList());
        }
    }

    /** The rows the SQL selects, its values bound as parameters. */
    public static DataSet query(String sql, List<?> params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            List<Row> rows = new ArrayList<>();
            while (result.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    values.put(result.getMetaData().getColumnLabel(i), result.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void update(String sql, List<?> params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(String sql, List<?> params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }
}
