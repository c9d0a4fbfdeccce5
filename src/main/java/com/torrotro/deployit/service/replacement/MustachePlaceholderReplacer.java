/*
 * Reads the whole input into memory, replaces each {{name}} whose name is a key of the resolution
 * map with that key's value, and writes the result to the output in one go. I/O failures are
 * rethrown as unchecked exceptions.
 */
package com.torrotro.deployit.service.replacement;

import com.google.common.io.CharStreams;
import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Replaces each {{name}} with its value; a placeholder without a value stays as it is.
 */
public class MustachePlaceholderReplacer {

    private final Map<String, String> resolution;

    public MustachePlaceholderReplacer(Map<String, String> resolution) {
        this.resolution = resolution;
    }

    public void replace(Reader in, Writer out) {
        try {
            Matcher matcher = MustachePlaceholderScanner.PLACEHOLDER.matcher(CharStreams.toString(in));
            StringBuffer replaced = new StringBuffer();
            while (matcher.find()) {
                // A name missing from the map keeps its whole match, so with {app=shop} the text
                // "{{app}}-{{env}}" becomes "shop-{{env}}".
                String value = resolution.containsKey(matcher.group(1)) ? resolution.get(matcher.group(1)) : matcher.group();
                // quoteReplacement keeps a '$' or '\' in a value from being read as a group
                // reference.
                matcher.appendReplacement(replaced, Matcher.quoteReplacement(value));
            }
            matcher.appendTail(replaced);
            out.write(replaced.toString());
            // The writer is flushed but not closed, so closing it stays with the caller.
            out.flush();
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot replace placeholders", e);
        }
    }
}
