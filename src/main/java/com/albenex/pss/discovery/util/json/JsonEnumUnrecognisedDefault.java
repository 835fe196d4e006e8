package com.albenex.pss.discovery.util.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On an enum: the name of the constant that JSON names it does not know are read as
 * (with {@link JsonEnumAdapterFactory}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonEnumUnrecognisedDefault
{
    /**
     * Must be the exact name of one of the enum's constants, or adapter creation throws.
     */
    String value();
}
