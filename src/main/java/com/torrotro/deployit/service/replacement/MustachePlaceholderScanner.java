/*
 * Defines the {{name}} pattern that the replacer and ConsolidatedDictionary also use, and finds
 * the names it matches in a text; scan reads the reader to its end before matching.
 */
package com.torrotro.deployit.service.replacement;

import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds placeholders written as {{name}}.
 */
public class MustachePlaceholderScanner {

    /**
     * A name is one or more characters other than braces, so "{{a b}}" gives "a b", while "{{}}"
     * matches nothing.
     */
    static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^{}]+)\\}\\}");

    public static boolean hasPlaceholders(String text) {
        return PLACEHOLDER.matcher(text).find();
    }

    /** The names of the placeholders in the text, in the order first found. */
    public Set<String> scan(Reader in) {
        // A linked set drops repeated names and keeps the order in which they were first seen.
        Set<String> names = Sets.newLinkedHashSet();
        try {
            Matcher matcher = PLACEHOLDER.matcher(CharStreams.toString(in));
            while (matcher.find()) {
                names.add(matcher.group(1));
            }
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot scan for placeholders", e);
        }
        return names;
    }
}
