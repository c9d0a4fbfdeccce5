package com.torrotro.deployit.cli.help;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The help of a method of a CLI object; only methods carrying it are listed. Every parameter needs a ParameterHelp.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodHelp {
    String description();

    ParameterHelp[] parameters() default {};

    String returns() default "";

    String deprecated() default "";
}
