package com.torrotro.deployit.cli.help;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The help of one parameter, in the order of the method's parameters; used only inside MethodHelp.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ParameterHelp {
    String name();

    String description();
}
