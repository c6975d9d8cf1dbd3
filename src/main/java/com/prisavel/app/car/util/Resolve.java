/*
 * Marker annotation for fields, kept at runtime so reflection can find it.
 */
package com.prisavel.app.car.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Resolve {
}
