package com.torrotro.deployit.plugin.remoting.vars;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-argument method of a CI class whose result VarsConverter adds to the CI's object as a
 * property named value().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DerivedProperty {
    String value();
}
