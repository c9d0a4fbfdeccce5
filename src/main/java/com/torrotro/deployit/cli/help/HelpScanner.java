/*
 * Prints CLI help text to standard output from the ClassHelp, CliObject, MethodHelp and
 * ParameterHelp annotations, read by reflection. printHelp(Set) stores the discovered CLI classes
 * in a static reference and lists them. printHelp(Class) lists one object's documented methods,
 * and printHelp(Class, String) shows a named method with its full details. Methods without
 * MethodHelp are skipped everywhere, and printMethod requires one ParameterHelp per parameter.
 */
package com.torrotro.deployit.cli.help;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.cli.CliObject;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class HelpScanner {

    /**
     * Holds the last set passed to printHelp(Set). The no-argument printHelp reads it, so that
     * overload must be called first, because until then the reference is null.
     */
    private static final AtomicReference<Set<Class<?>>> discoveredCliObjects = new AtomicReference<Set<Class<?>>>();

    public static void printHelp(Set<Class<?>> clazzes) {
        discoveredCliObjects.set(clazzes);
        printHelp();
    }

    public static void printHelp() {
        // Sorted by simple name, so a TreeSet keeps only one of any two classes that share a
        // simple name.
        Set<Class<?>> availableCliObjects = Sets.newTreeSet(new Comparator<Class<?>>() {
            @Override
            public int compare(Class<?> clazz, Class<?> clazzComparedTo) {
                return clazz.getSimpleName().compareTo(clazzComparedTo.getSimpleName());
            }
        });

        availableCliObjects.addAll(discoveredCliObjects.get());
        System.out.println("Deployit Objects available on the CLI:\n");
        for (Class<?> clazz : availableCliObjects) {
            ClassHelp classHelp = clazz.getAnnotation(ClassHelp.class);
            CliObject cliObject = clazz.getAnnotation(CliObject.class);

            // Classes without ClassHelp are left out of the listing.
            if (classHelp != null) {
                System.out.printf("* %s: %s\n", cliObject.name(), classHelp.description());
            }
        }
        System.out.println("\nTo know more about a specific object, type <objectname>.help()");
        System.out.println("To get to know more about a specific method of an object, type <objectname>.help(\"<methodname>\")\n");
    }

    public static void printHelp(Class<?> clazz) {
        ClassHelp classHelp = clazz.getAnnotation(ClassHelp.class);
        CliObject cliObject = clazz.getAnnotation(CliObject.class);
        if (classHelp != null) {
            String objectName = cliObject.name();
            System.out.printf("%s: %s\n\n", objectName, classHelp.description());
            printMethods(objectName, clazz);
            System.out.println();
        } else {
            System.out.println("Not found help for " + clazz);
        }
    }

    public static void printHelp(Class<?> clazz, String methodName) {
        ClassHelp classHelp = clazz.getAnnotation(ClassHelp.class);
        CliObject cliObject = clazz.getAnnotation(CliObject.class);
        if (classHelp != null) {
            String objectName = cliObject.name();
            // getMethods includes inherited public methods, and each overload with the matching
            // name is printed with its own details; an unknown name prints nothing.
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(methodName)) {
                    printMethod(objectName, method);
                    // when searched for a specific method, we want to see its more details
                    printMethodDetails(method);
                    System.out.println();
                }
            }
        }
    }

    private static void printMethodDetails(final Method method) {
		MethodHelp methodHelp = method.getAnnotation(MethodHelp.class);
        if (methodHelp == null) {
            return;
        }
        System.out.println();
        // The deprecation banner appears only when the deprecated text is neither null nor empty.
        if (!Strings.isNullOrEmpty(methodHelp.deprecated())) {
            System.out.printf("DEPRECATED - %s\n\n", methodHelp.deprecated());
        }
        System.out.printf("Description:\n%s\n\n", methodHelp.description());
        System.out.print("Parameters:\n");
		if (methodHelp.parameters().length != 0) {
			for (ParameterHelp parameterHelp : methodHelp.parameters()) {
				System.out.printf("  %s: %s\n", parameterHelp.name(), parameterHelp.description());
			}
		} else {
			System.out.print("None\n");
		}
        System.out.println();
        // The return type comes from reflection, while the text after the dash comes from the
        // annotation.
        System.out.printf("Returns:\n%s - %s\n", method.getReturnType().getSimpleName(), methodHelp.returns());
    }

    private static void printMethods(final String objectName, final Class<?> clazz) {
        // Only methods declared on this class itself are listed, unlike the name lookup in
        // printHelp(Class, String).
        List<Method> availableMethods = Lists.newArrayList(clazz.getDeclaredMethods());
        Collections.sort(availableMethods, new Comparator<Method>() {
            @Override
            public int compare(Method method, Method methodComparedTo) {
                // Ordering is by name only, so overloads compare equal, and the stable
                // Collections.sort keeps the order they had from getDeclaredMethods.
                if (method.getName().equals(methodComparedTo.getName())) {
                    return 0;
                }
                return method.getName().compareTo(methodComparedTo.getName());
            }
        });

        System.out.println("The methods available are:");
        for (Method method : availableMethods) {
            printMethod(objectName, method);
        }
    }

    private static void printMethod(final String objectName, Method method) {
        MethodHelp methodHelp = method.getAnnotation(MethodHelp.class);
        if (methodHelp == null) {
            return;
        }
        String methodName = method.getName();
        StringBuilder params = new StringBuilder();
        Class<?>[] classes = method.getParameterTypes();

        ParameterHelp[] parameterHelps = methodHelp.parameters();

        // Parameters are paired with their help entries by position, so the counts must match;
        // otherwise the whole help call fails with IllegalArgumentException.
        if (classes.length != parameterHelps.length) {
            throw new IllegalArgumentException("Not all parameters are documented!");
        }

        // For parameter types String and int documented as id and count, this builds "String id,
        // int count".
        for (int i = 0; i < classes.length; i++) {
            params.append(classes[i].getSimpleName());
            params.append(" ").append(parameterHelps[i].name());
            if (i < classes.length - 1) {
                params.append(", ");
            }
        }
        String deprecationWarning = "";
        if (! Strings.isNullOrEmpty(methodHelp.deprecated())) {
            deprecationWarning = "- DEPRECATED";
        }
        // Deprecated methods end with "- DEPRECATED"; the others end with a trailing space after
        // the return type.
        System.out.printf("* %s.%s(%s) : %s %s\n", objectName, methodName, params, method.getReturnType().getSimpleName(), deprecationWarning);
    }

}
