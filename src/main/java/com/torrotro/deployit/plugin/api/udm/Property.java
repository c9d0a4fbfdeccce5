package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a configuration item class as a property; the field name is the property name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

    String label() default "";

    String description() default "";

    String category() default "Common";

    boolean required() default false;

    boolean password() default false;

    boolean hidden() default false;

    /** A CI property pointing at the parent, or a set of CIs held as children. */
    boolean asContainment() default false;

    /** Not stored in the repository. */
    boolean isTransient() default false;

    boolean inspectionProperty() default false;

    boolean requiredForInspection() default false;

    Size size() default Size.DEFAULT;

    /** As text: "a, b" for collections, "k1:v1, k2:v2" for maps. */
    String defaultValue() default "";

    enum Size {
        DEFAULT, SMALL, MEDIUM, LARGE
    }
}
