package com.torrotro.deployit.engine.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an XStream converter that XStreamReaderWriter registers: it reads and writes the given type,
 * and every type assignable to it, as elements named tagName.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XStreamProvider {
    String tagName();

    Class<?> readable();
}
