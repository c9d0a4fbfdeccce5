/*
 * Stand-in for the t2bus event bus library, which no registry serves: only the annotation that
 * marks a listener method. EventBusHolder delivers the events.
 */
package nl.javadude.t2bus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method with one parameter as a listener for events of that parameter's type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
