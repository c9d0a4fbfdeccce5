package com.torrotro.deployit;

/**
 * Makes a text safe to send as the body of an XML response.
 */
public class Sanitizer {

    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
