package com.torrotro.deployit.engine.replacer;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the text read with its placeholders replaced by the values resolved for them.
 */
public interface PlaceholderReplacer {

    void replace(Reader in, Writer out, Map<String, String> resolution);
}
