// Stands in for ActiveAndroid (com.activeandroid), which was only ever published as a snapshot:
// a stored row of an annotated class.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * A row of the @Table of its class; the @Column fields are its values, "Id" its row id.
 */
public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row, or updates it by its row id once it has one. Returns the row id.
     */
    public final Long save() {
        TableInfo table = TableInfo.of(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> column : table.columns.entrySet()) {
                put(values, column.getKey(), column.getValue().get(this));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(table.name, null, values);
        } else {
            ActiveAndroid.getDatabase().update(table.name, values, "Id=?", new String[]{mId.toString()});
        }
        return mId;
    }

    /**
     * Sets the row id and the column fields from the cursor's current row.
     */
    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        try {
            for (Map.Entry<String, Field> column : TableInfo.of(getClass()).columns.entrySet()) {
                // Throws on a column missing from the cursor, where ActiveAndroid skips it.
                int index = cursor.getColumnIndexOrThrow(column.getKey());
                Field field = column.getValue();
                Object value = cursor.isNull(index) ? null : read(cursor, index, field.getType());
                if (value != null || !field.getType().isPrimitive()) field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any other value, a Model reference included, is stored as its toString(); ActiveAndroid
     * stores a referenced Model as its id and applies registered type serializers.
     */
    private static void put(ContentValues values, String key, Object value) {
        if (value == null) values.putNull(key);
        else if (value instanceof Boolean) values.put(key, (Boolean) value ? 1 : 0);
        else if (value instanceof Float || value instanceof Double) values.put(key, ((Number) value).doubleValue());
        else if (value instanceof Number) values.put(key, ((Number) value).longValue());
        else values.put(key, value.toString());
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) return cursor.getString(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        return cursor.getDouble(index);
    }
}
