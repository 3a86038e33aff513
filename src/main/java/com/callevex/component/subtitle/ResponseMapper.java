/*
 * Copies values from an XML-RPC reply map into object fields marked with RemoteName, matching each
 * annotation's name to a map key. mapInto fills one seed object; mapList does the same for every
 * map in the reply's "data" array, one new instance per entry. When a reply value is a String but
 * the field isn't, the string is parsed into the field's type first; other values are assigned as
 * they come.
 */
package com.callevex.component.subtitle;

import com.callevex.component.model.RemoteName;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Map an XML-RPC response(a Map) into T using T annotations
 */
class ResponseMapper {

    /**
     * Picks the parser by field type, treating primitive and wrapper alike; e.g. an int field with
     * "42" yields Integer 42. A malformed number throws NumberFormatException, and an empty string
     * for a char field throws from charAt.
     */
    private Object parseValue(Class fieldType, String value) {
        if (Boolean.class == fieldType || boolean.class == fieldType) {
            return Boolean.parseBoolean(value);
        } else if (Byte.class == fieldType || byte.class == fieldType) {
            return Byte.parseByte(value);
        } else if (Character.class == fieldType || char.class == fieldType) {
            return value.charAt(0);
        } else if (Short.class == fieldType || short.class == fieldType) {
            return Short.parseShort(value);
        } else if (Integer.class == fieldType || int.class == fieldType) {
            return Integer.parseInt(value);
        } else if (Long.class == fieldType || long.class == fieldType) {
            return Long.parseLong(value);
        } else if (Float.class == fieldType || float.class == fieldType) {
            return Float.parseFloat(value);
        } else if (Double.class == fieldType || double.class == fieldType) {
            return Double.parseDouble(value);
        } else {
            return parseOrConstruct(fieldType, value);
        }
    }

    /**
     * Primitive fields need the typed setters, which take the unboxed value; wrapper and object
     * fields go through Field.set.
     */
    private void setFieldValue(Class fieldType, Object value, Object object, Field field) throws IllegalAccessException {
        if (boolean.class == fieldType) {
            field.setBoolean(object, (Boolean) value);
        } else if (byte.class == fieldType) {
            field.setByte(object, (Byte) value);
        } else if (char.class == fieldType) {
            field.setChar(object, (Character) value);
        } else if (short.class == fieldType) {
            field.setShort(object, (Short) value);
        } else if (int.class == fieldType) {
            field.setInt(object, (Integer) value);
        } else if (long.class == fieldType) {
            field.setLong(object, (Long) value);
        } else if (float.class == fieldType) {
            field.setFloat(object, (Float) value);
        } else if (double.class == fieldType) {
            field.setDouble(object, (Double) value);
        } else {
            field.set(object, value);
        }
    }

    /**
     * Fields without RemoteName are left untouched; accessibility is set first so private fields
     * can be written.
     */
    private <T> void mapField(T seed, Map data, Field f) {
        makeAccessible(f);
        RemoteName annotation = f.getAnnotation(RemoteName.class);
        if (annotation != null) {
            mapAnnotatedField(seed, data, f, annotation);
        }
    }

    private <T> void mapAnnotatedField(T seed, Map data, Field f, RemoteName annotation) {
        Object val = data.get(annotation.name());
        // A missing key or a null value leaves the field at whatever the seed already held.
        if (val == null) {
            return;
        }

        Class valClass = val.getClass();
        Class fieldType = f.getType();
        // Example: an int field receiving "7" is parsed to 7, while an Integer 7, or a String
        // field receiving "7", is used directly. A value whose type doesn't fit the field makes
        // Field.set throw IllegalArgumentException, which is not caught here.
        Object value = needsStringConversion(fieldType, valClass) ? parseValue(fieldType, (String) val) : val;

        try {
            setFieldValue(fieldType, value, seed, f);
        } catch (IllegalAccessException e) {
            // ignore
        }
    }

    private void makeAccessible(Field field) {
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
    }

    private boolean needsStringConversion(Class fieldType, Class valClass) {
        return fieldType != String.class && valClass == String.class;
    }

    /**
     * Falls back to a public constructor taking one String; if there is none or it fails, the raw
     * string is returned and assigned as is.
     */
    private Object parseOrConstruct(Class fieldType, String value) {
        try {
            // types that have a constructor taking a String
            return fieldType.getConstructor(String.class).newInstance(value);
        } catch (NoSuchMethodException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        } catch (InvocationTargetException e) {
            // ignore
        } catch (InstantiationException e) {
            // ignore
        }

        return value;
    }

    public <T> T mapInto(T seed, Map data) {
        if (seed == null) {
            return null;
        }

        // Only fields declared on the seed's own class are visited, not inherited ones.
        for (Field f : seed.getClass().getDeclaredFields()) {
            mapField(seed, data, f);
        }

        return seed;
    }

    public <T> List<T> mapList(Class<T> clazz, Map<String, Object[]> data) throws IllegalAccessException,
            InstantiationException {
        // The list sits under the "data" key; each element must itself be a map, and each gets a
        // new instance made with the class's no-argument constructor.
        Object[] values = data.get("data");
        List<T> list = new ArrayList<>(values.length);
        for (Object value : values) {
            list.add(mapInto(clazz.newInstance(), (Map) value));
        }
        return list;
    }
}
