/*
 * Stand-in for xUtils' DbUtils (not served by any registry, and the code imports it from
 * com.lidroid.xutils.db): a small reflective ORM over android.database.sqlite that saves, finds,
 * counts, updates and deletes the entity objects it is given. Written from the callers
 * (DbManager, NativeUtils, DBContactsHelper, JoinSchoolTask, RegistAccountTask, LoadConfigsTask,
 * RemoteAuthDbImpl, SettingsMessageView, AppContext.dropAllTable).
 *
 * Mapping rules (the entity classes are written to match them; no annotations are used):
 * - Table: "tb_" + the class's simple name in lower case (Account -> tb_account, which
 *   NativeUtils' raw SQL reads; User -> tb_user, NativeSetting -> tb_nativesetting,
 *   ClassFileDTO -> tb_classfiledto, Tweet -> tb_tweet). It is created on first use.
 * - Columns: every declared field of the class and of its superclasses (up to, not including,
 *   java.* and android.* classes) that is not static, not transient, not synthetic and has a
 *   simple type; the column name is the field name exactly. String -> TEXT; int, Integer, long,
 *   Long -> INTEGER; boolean, Boolean -> INTEGER 1/0; double, Double, float, Float -> REAL;
 *   java.util.Date -> INTEGER milliseconds. Fields of other types are not stored.
 * - Id: a field named "id" is the primary key. int/Integer/long/Long: INTEGER PRIMARY KEY
 *   AUTOINCREMENT; save() of an entity whose id is 0 or null lets the database pick the id and
 *   writes it back into the field. String: TEXT PRIMARY KEY NOT NULL, saved as given.
 *   An entity without an id field can be saved, found, counted and deleted by WhereBuilder, but
 *   update(Object), delete(Object) and saveOrUpdate(Object) need the id and throw DbException.
 * - saveOrUpdate: id unset (null or 0) -> save; otherwise update when a row has that id, else
 *   insert with that id.
 * - Finds return rows in the order they were inserted; findFirst gives the earliest match.
 * - Every value goes through a ? parameter. Every failure is a DbException.
 */
package com.lidroid.xutils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DbUtils {

    private static final String ID = "id";

    private final SQLiteOpenHelper helper;
    private boolean allowTransaction;
    private final Map<Class<?>, TableInfo> tableInfos = new HashMap<Class<?>, TableInfo>();
    private final Set<String> createdTables = new HashSet<String>();

    /**
     * Opens (creating it when missing) the database dbName. Tables are made from the entity
     * classes on first use, so a change of dbVersion drops every table and lets them be made
     * again from the current classes.
     */
    public DbUtils(Context context, String dbName, int dbVersion) {
        // xUtils builds a DbUtils through its static create methods, and its constructor is
        // private. This stub is constructed directly.
        helper = new SQLiteOpenHelper(context, dbName, null, dbVersion) {

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                dropAllTables(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                dropAllTables(db);
            }
        };
    }

    /**
     * With true, saveAll and saveOrUpdate run as one transaction each.
     */
    public synchronized void configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public synchronized void save(Object entity) throws DbException {
        if (entity == null)
            return;
        try {
            SQLiteDatabase db = getDatabase();
            // xUtils' save leaves the entity's id field alone; saveBindingId is the xUtils call
            // that writes the new id back. Here insert writes the database's id into an unset auto
            // id on every save.
            insert(db, tableOf(db, entity.getClass()), entity);
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    public synchronized void saveAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty())
            return;
        try {
            SQLiteDatabase db = getDatabase();
            begin(db);
            try {
                for (Object entity : entities) {
                    if (entity != null)
                        insert(db, tableOf(db, entity.getClass()), entity);
                }
                success(db);
            } finally {
                end(db);
            }
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    public synchronized void saveOrUpdate(Object entity) throws DbException {
        if (entity == null)
            return;
        try {
            SQLiteDatabase db = getDatabase();
            TableInfo table = tableOf(db, entity.getClass());
            Object id = idOf(table, entity, false);
            begin(db);
            try {
                if (table.isUnset(id)) {
                    insert(db, table, entity);
                } else {
                    long rows = countRows(db, table, quote(ID) + " = ?", new Object[] { id });
                    if (rows > 0)
                        updateRow(db, table, entity, id);
                    else
                        insert(db, table, entity);
                }
                success(db);
            } finally {
                end(db);
            }
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * Writes every column of the row with the entity's id; nothing happens when no row has it.
     */
    public synchronized void update(Object entity) throws DbException {
        if (entity == null)
            return;
        try {
            SQLiteDatabase db = getDatabase();
            TableInfo table = tableOf(db, entity.getClass());
            // xUtils' update also takes column names that limit which columns are written. This
            // stub has no such argument and always writes every column.
            updateRow(db, table, entity, idOf(table, entity, true));
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * Deletes the row with the entity's id.
     */
    public synchronized void delete(Object entity) throws DbException {
        if (entity == null)
            return;
        try {
            SQLiteDatabase db = getDatabase();
            TableInfo table = tableOf(db, entity.getClass());
            Object id = idOf(table, entity, true);
            execute(db, "DELETE FROM " + quote(table.name) + " WHERE " + quote(ID) + " = ?",
                    new Object[] { id });
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * Deletes the rows matching whereBuilder, or every row when it is null.
     */
    public synchronized void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        try {
            SQLiteDatabase db = getDatabase();
            TableInfo table = tableOf(db, entityType);
            execute(db, "DELETE FROM " + quote(table.name) + where(whereBuilder), args(whereBuilder));
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    public synchronized void dropTable(Class<?> entityType) throws DbException {
        try {
            TableInfo table = tableInfo(entityType);
            getDatabase().execSQL("DROP TABLE IF EXISTS " + quote(table.name));
            createdTables.remove(table.name);
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(entityType, null);
    }

    /**
     * The rows matching whereBuilder (all rows when it is null); an empty list when none match.
     */
    public synchronized <T> List<T> findAll(Class<T> entityType, WhereBuilder whereBuilder)
            throws DbException {
        try {
            SQLiteDatabase db = getDatabase();
            // tableOf creates a missing table first, so a type never saved gives an empty list
            // here. xUtils' findAll returns null when the table does not exist yet.
            return query(db, tableOf(db, entityType), entityType, whereBuilder, false);
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * The earliest saved row matching whereBuilder, or null.
     */
    public synchronized <T> T findFirst(Class<T> entityType, WhereBuilder whereBuilder)
            throws DbException {
        try {
            SQLiteDatabase db = getDatabase();
            List<T> found = query(db, tableOf(db, entityType), entityType, whereBuilder, true);
            return found.isEmpty() ? null : found.get(0);
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    public synchronized long count(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        try {
            SQLiteDatabase db = getDatabase();
            TableInfo table = tableOf(db, entityType);
            String condition = whereBuilder == null ? null : whereBuilder.toSql();
            return countRows(db, table, condition, args(whereBuilder));
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- rows

    private void insert(SQLiteDatabase db, TableInfo table, Object entity) throws DbException {
        List<String> names = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        Object id = null;
        if (table.id != null) {
            id = get(table.id, entity);
            if (!(table.autoId && table.isUnset(id))) {
                names.add(ID);
                values.add(id);
            }
        }
        for (Field column : table.columns) {
            names.add(column.getName());
            values.add(get(column, entity));
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(table.name));
        if (names.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                    marks.append(", ");
                }
                sql.append(quote(names.get(i)));
                marks.append('?');
            }
            sql.append(") VALUES (").append(marks).append(')');
        }
        SQLiteStatement statement = db.compileStatement(sql.toString());
        try {
            bind(statement, values.toArray());
            long rowId = statement.executeInsert();
            if (rowId == -1)
                throw new DbException("insert into " + table.name + " failed");
            if (table.autoId && table.isUnset(id)) {
                Class<?> idType = table.id.getType();
                set(table.id, entity, (idType == int.class || idType == Integer.class)
                        ? (Object) Integer.valueOf((int) rowId) : (Object) Long.valueOf(rowId));
            }
        } finally {
            statement.close();
        }
    }

    private void updateRow(SQLiteDatabase db, TableInfo table, Object entity, Object id)
            throws DbException {
        if (table.columns.isEmpty())
            return;
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(table.name)).append(" SET ");
        Object[] values = new Object[table.columns.size() + 1];
        for (int i = 0; i < table.columns.size(); i++) {
            Field column = table.columns.get(i);
            if (i > 0)
                sql.append(", ");
            sql.append(quote(column.getName())).append(" = ?");
            values[i] = get(column, entity);
        }
        sql.append(" WHERE ").append(quote(ID)).append(" = ?");
        values[values.length - 1] = id;
        execute(db, sql.toString(), values);
    }

    private <T> List<T> query(SQLiteDatabase db, TableInfo table, Class<T> entityType,
            WhereBuilder whereBuilder, boolean firstOnly) throws DbException {
        String sql = "SELECT * FROM " + quote(table.name) + where(whereBuilder) + " ORDER BY rowid"
                + (firstOnly ? " LIMIT 1" : "");
        List<T> result = new ArrayList<T>();
        Cursor cursor = db.rawQuery(sql, textArgs(args(whereBuilder)));
        try {
            List<Field> fields = new ArrayList<Field>();
            if (table.id != null)
                fields.add(table.id);
            fields.addAll(table.columns);
            int[] indexes = new int[fields.size()];
            for (int i = 0; i < indexes.length; i++)
                indexes[i] = cursor.getColumnIndex(fields.get(i).getName());
            while (cursor.moveToNext()) {
                T entity = newInstance(entityType);
                for (int i = 0; i < indexes.length; i++) {
                    if (indexes[i] < 0)
                        continue;
                    Field field = fields.get(i);
                    Object value = read(cursor, indexes[i], field.getType());
                    if (value != null || !field.getType().isPrimitive())
                        set(field, entity, value);
                }
                result.add(entity);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private long countRows(SQLiteDatabase db, TableInfo table, String condition, Object[] args) {
        String sql = "SELECT COUNT(*) FROM " + quote(table.name)
                + (condition == null || condition.length() == 0 ? "" : " WHERE " + condition);
        Cursor cursor = db.rawQuery(sql, textArgs(args));
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private void execute(SQLiteDatabase db, String sql, Object[] args) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, args);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private Object idOf(TableInfo table, Object entity, boolean required) throws DbException {
        if (table.id == null)
            throw new DbException(entity.getClass().getName() + " has no field \"id\"");
        Object id = get(table.id, entity);
        if (required && table.isUnset(id))
            throw new DbException("the id of this " + entity.getClass().getSimpleName() + " is not set");
        return id;
    }

    // ---------------------------------------------------------------- values

    private static String where(WhereBuilder whereBuilder) {
        if (whereBuilder == null || whereBuilder.toSql().length() == 0)
            return "";
        return " WHERE " + whereBuilder.toSql();
    }

    private static Object[] args(WhereBuilder whereBuilder) {
        return whereBuilder == null ? new Object[0] : whereBuilder.getValues().toArray();
    }

    /**
     * Null, Long, Double or String: what SQLite stores for a field or WhereBuilder value.
     */
    private static Object toSqlValue(Object value) {
        if (value == null || value instanceof String || value instanceof Long || value instanceof Double)
            return value;
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue() ? 1L : 0L;
        if (value instanceof Date)
            return ((Date) value).getTime();
        if (value instanceof Float)
            return ((Float) value).doubleValue();
        if (value instanceof Number)
            return ((Number) value).longValue();
        return String.valueOf(value);
    }

    private static void bind(SQLiteStatement statement, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object value = toSqlValue(args[i]);
            if (value == null)
                statement.bindNull(i + 1);
            else if (value instanceof Long)
                statement.bindLong(i + 1, (Long) value);
            else if (value instanceof Double)
                statement.bindDouble(i + 1, (Double) value);
            else
                statement.bindString(i + 1, (String) value);
        }
    }

    /**
     * Queries bind their arguments as text; compared with an INTEGER or REAL column SQLite reads
     * them as numbers.
     */
    private static String[] textArgs(Object[] args) {
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++)
            result[i] = String.valueOf(toSqlValue(args[i]));
        return result;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index))
            return null;
        if (type == String.class)
            return cursor.getString(index);
        if (type == int.class || type == Integer.class)
            return cursor.getInt(index);
        if (type == long.class || type == Long.class)
            return cursor.getLong(index);
        if (type == boolean.class || type == Boolean.class)
            return cursor.getInt(index) != 0;
        if (type == double.class || type == Double.class)
            return cursor.getDouble(index);
        if (type == float.class || type == Float.class)
            return cursor.getFloat(index);
        if (type == Date.class)
            return new Date(cursor.getLong(index));
        return null;
    }

    private static Object get(Field field, Object entity) throws DbException {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    private static void set(Field field, Object entity, Object value) throws DbException {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    private static <T> T newInstance(Class<T> type) throws DbException {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DbException("cannot create " + type.getName() + ": " + e, e);
        }
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }

    // ---------------------------------------------------------------- tables

    private void begin(SQLiteDatabase db) {
        if (allowTransaction)
            db.beginTransaction();
    }

    private void success(SQLiteDatabase db) {
        if (allowTransaction)
            db.setTransactionSuccessful();
    }

    private void end(SQLiteDatabase db) {
        if (allowTransaction)
            db.endTransaction();
    }

    /**
     * The table of entityType, created in db when this DbUtils has not made it yet.
     */
    private TableInfo tableOf(SQLiteDatabase db, Class<?> entityType) throws DbException {
        TableInfo table = tableInfo(entityType);
        if (!createdTables.contains(table.name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(quote(table.name)).append(" (");
            boolean first = true;
            if (table.id != null) {
                sql.append(quote(ID)).append(table.autoId
                        ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY NOT NULL");
                first = false;
            }
            for (Field column : table.columns) {
                if (!first)
                    sql.append(", ");
                sql.append(quote(column.getName())).append(' ').append(sqlType(column.getType()));
                first = false;
            }
            sql.append(')');
            db.execSQL(sql.toString());
            createdTables.add(table.name);
        }
        return table;
    }

    private TableInfo tableInfo(Class<?> entityType) throws DbException {
        TableInfo table = tableInfos.get(entityType);
        if (table == null) {
            table = new TableInfo(entityType);
            tableInfos.put(entityType, table);
        }
        return table;
    }

    private void dropAllTables(SQLiteDatabase db) {
        List<String> names = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?",
                new String[] { "table" });
        try {
            while (cursor.moveToNext())
                names.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        for (String name : names) {
            if (name.startsWith("sqlite_") || name.equals("android_metadata"))
                continue;
            db.execSQL("DROP TABLE IF EXISTS " + quote(name));
        }
        createdTables.clear();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class)
            return "TEXT";
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || type == Date.class)
            return "INTEGER";
        if (type == double.class || type == Double.class || type == float.class || type == Float.class)
            return "REAL";
        // xUtils also stores byte, short, char, byte[] and java.sql.Date fields. Here those types
        // give null, so such fields are left out of the table.
        return null;
    }

    private static class TableInfo {

        final String name;
        /** the "id" field, or null */
        Field id;
        /** true for an int/long id the database assigns */
        boolean autoId;
        /** the stored fields other than id */
        final List<Field> columns = new ArrayList<Field>();

        TableInfo(Class<?> type) throws DbException {
            // xUtils names a table without a @Table annotation after the class's full name with
            // dots replaced by underscores. This stub uses a different name, so the tables differ
            // from the ones xUtils would make.
            name = "tb_" + type.getSimpleName().toLowerCase(Locale.US);
            Set<String> seen = new HashSet<String>();
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                String className = c.getName();
                if (className.startsWith("java.") || className.startsWith("android."))
                    break;
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isSynthetic() || sqlType(field.getType()) == null
                            || !seen.add(field.getName()))
                        continue;
                    field.setAccessible(true);
                    Class<?> fieldType = field.getType();
                    // xUtils takes an @Id-annotated field as the key, or else a field named id or
                    // _id. This stub recognises only a field named exactly id and reads no
                    // annotations.
                    if (ID.equals(field.getName()) && (fieldType == int.class
                            || fieldType == Integer.class || fieldType == long.class
                            || fieldType == Long.class || fieldType == String.class)) {
                        id = field;
                        autoId = fieldType != String.class;
                    } else {
                        columns.add(field);
                    }
                }
            }
            if (id == null && columns.isEmpty())
                throw new DbException(type.getName() + " has no field to store");
        }

        boolean isUnset(Object idValue) {
            return idValue == null || (autoId && ((Number) idValue).longValue() == 0);
        }
    }
}
