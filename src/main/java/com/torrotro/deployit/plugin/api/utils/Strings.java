/*
 * String helper: isBlank treats null, empty and whitespace-only text alike.
 */
package com.torrotro.deployit.plugin.api.utils;

public class Strings {

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
