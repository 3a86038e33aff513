// Stands in for ActiveAndroid (com.activeandroid), which was only ever published as a snapshot.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The column a field is stored in. On fields only, so Kotlin puts it on a property's backing field.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Required here, whereas ActiveAndroid defaults it to the field name.
     */
    String name();
}
