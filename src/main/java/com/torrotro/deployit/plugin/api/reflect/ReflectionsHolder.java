/*
 * Static entry to the Scannit singleton's scan results: the method passes the annotation on and
 * returns Scannit's set of annotated methods as given.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Set;

import nl.javadude.scannit.Scannit;

/**
 * Reflection look-ups over the classes the booter scanned.
 */
public class ReflectionsHolder {

    public static Set<Method> getMethodsAnnotatedWith(Class<? extends Annotation> annotation) {
        return Scannit.getInstance().getMethodsAnnotatedWith(annotation);
    }
}
