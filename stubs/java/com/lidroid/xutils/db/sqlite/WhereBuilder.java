/*
 * Stand-in for xUtils' WhereBuilder (not served by any registry): builds the WHERE clause DbUtils
 * runs, from conditions joined with AND. Column names are double-quoted; every non-null value goes
 * through a ? placeholder and is kept, in order, for DbUtils to bind. A null value turns "=" and
 * "is" into IS NULL and "!=", "<>" and "is not" into IS NOT NULL.
 * Operators: "=", "!=", "<>", "<", ">", "<=", ">=", "is", "is not", "like", "not like".
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WhereBuilder {

    private static final List<String> OPERATORS = Arrays.asList(
            "=", "!=", "<>", "<", ">", "<=", ">=", "is", "is not", "like", "not like");

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> values = new ArrayList<Object>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        WhereBuilder builder = new WhereBuilder();
        builder.append(columnName, op, value);
        return builder;
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        if (sql.length() > 0)
            sql.append(" AND ");
        append(columnName, op, value);
        return this;
    }

    /**
     * The clause without the WHERE keyword, with a ? for each value of getValues().
     */
    public String toSql() {
        return sql.toString();
    }

    /**
     * The values of the ? placeholders of toSql(), in order.
     */
    public List<Object> getValues() {
        return Collections.unmodifiableList(values);
    }

    @Override
    public String toString() {
        return toSql();
    }

    private void append(String columnName, String op, Object value) {
        String operator = op == null ? "" : op.trim().toLowerCase(Locale.US).replaceAll("\\s+", " ");
        // xUtils also accepts "in", "not in" and "between" here; this stub throws
        // IllegalArgumentException for them.
        if (!OPERATORS.contains(operator))
            throw new IllegalArgumentException("unsupported operator: " + op);
        sql.append('"').append(columnName).append('"');
        if (value == null) {
            if ("=".equals(operator) || "is".equals(operator))
                sql.append(" IS NULL");
            else if ("!=".equals(operator) || "<>".equals(operator) || "is not".equals(operator))
                sql.append(" IS NOT NULL");
            else
                sql.append(' ').append(operator.toUpperCase(Locale.US)).append(" NULL");
        } else {
            // xUtils writes each value into the SQL text as a quoted literal, while this stub puts
            // a ? here and keeps the value for binding.
            sql.append(' ').append(operator.toUpperCase(Locale.US)).append(" ?");
            values.add(value);
        }
    }
}
