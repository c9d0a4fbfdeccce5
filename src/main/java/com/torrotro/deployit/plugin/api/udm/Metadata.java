package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a configuration item type; the type name is the last package segment plus the simple class name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Metadata {

    ConfigurationItemRoot root() default ConfigurationItemRoot.NESTED;

    String description() default "";

    boolean virtual() default false;

    enum ConfigurationItemRoot {
        APPLICATIONS("Applications"), INFRASTRUCTURE("Infrastructure"), ENVIRONMENTS("Environments"), CONFIGURATION("Configuration"), NESTED(null);

        private final String rootNodeName;

        ConfigurationItemRoot(String rootNodeName) {
            this.rootNodeName = rootNodeName;
        }

        public String getRootNodeName() {
            return rootNodeName;
        }
    }
}
