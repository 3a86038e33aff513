// Stands in for ActiveAndroid (com.activeandroid), which was only ever published as a snapshot:
// a model class's table, read from its @Table and @Column annotations.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The table of a Model class: its name and its columns by name. The table is created
 * (CREATE TABLE IF NOT EXISTS) when the class is first used.
 */
public final class TableInfo {
    private static final Map<Class<?>, TableInfo> tables = new HashMap<>();

    public final String name;
    final Map<String, Field> columns = new LinkedHashMap<>();

    public static synchronized TableInfo of(Class<?> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            tables.put(type, info);
        }
        return info;
    }

    static synchronized void clear() {
        tables.clear();
    }

    private TableInfo(Class<?> type) {
        // Unlike ActiveAndroid, which falls back to the simple class name when @Table is absent
        // and creates model tables when it creates its database, this throws without @Table and
        // creates the table on first lookup.
        name = type.getAnnotation(Table.class).name();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) continue;
                field.setAccessible(true);
                columns.put(column.name(), field);
                sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
            }
        }
        ActiveAndroid.getDatabase().execSQL(sql.append(')').toString());
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        return "INTEGER";
    }
}
