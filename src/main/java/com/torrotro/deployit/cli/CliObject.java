package com.torrotro.deployit.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instance Cli puts into the script engine under the given name; the class needs a public
 * constructor taking a ProxiesInstance.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CliObject {
    String name();
}
