package com.torrotro.deployit.service.replacement;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.EncryptedDictionary;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The entries of an environment's dictionaries as one: the first dictionary holding a key wins. Values of an
 * EncryptedDictionary, or stored encrypted, are EncryptedStringValues, and so is any value resolved with one of them.
 */
public class ConsolidatedDictionary {

    private final Map<String, StringValue> entries = Maps.newHashMap();

    public static ConsolidatedDictionary create(List<Dictionary> dictionaries) {
        ConsolidatedDictionary consolidated = new ConsolidatedDictionary();
        for (Dictionary dictionary : dictionaries) {
            Map<String, String> entries = dictionary.getEntries();
            for (String key : entries.keySet()) {
                if (consolidated.entries.containsKey(key)) {
                    continue;
                }
                StringValue value = entries instanceof MapStringStringView ? ((MapStringStringView) entries).getWrapped().get(key) : new StringValue(entries.get(key));
                if (dictionary instanceof EncryptedDictionary && !(value instanceof EncryptedStringValue)) {
                    value = new EncryptedStringValue(value.toString());
                }
                consolidated.entries.put(key, value);
            }
        }
        return consolidated;
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    /** The StringValue of the key; null when no dictionary holds it. */
    public Object get(String key) {
        return entries.get(key);
    }

    /** The value of a placeholder found in an artifact; null when no dictionary holds it. */
    public StringValue resolveScannedPlaceholder(String placeholder) {
        return entries.get(placeholder);
    }

    /**
     * Replaces the {{key}} placeholders in a value of the property's kind: a string gives a String (an
     * EncryptedStringValue when encrypted), string collections and maps give views over the resolved StringValues;
     * values of other kinds are returned as they are.
     */
    @SuppressWarnings("unchecked")
    public Object resolve(Object value, PropertyDescriptor pd) throws DictionaryValueException {
        if (value == null) {
            return null;
        }
        switch (pd.getKind()) {
            case STRING:
                StringValue resolved = resolve(new StringValue(value.toString()));
                return resolved instanceof EncryptedStringValue ? resolved : resolved.toString();
            case SET_OF_STRING:
                return new SetOfStringView(Sets.newLinkedHashSet(resolveAll((Collection<?>) value)));
            case LIST_OF_STRING:
                return new ListOfStringView(resolveAll((Collection<?>) value));
            case MAP_STRING_STRING:
                Map<String, String> map = (Map<String, String>) value;
                MapStringStringView result = new MapStringStringView();
                for (String key : map.keySet()) {
                    result.put(key, resolve(map instanceof MapStringStringView ? ((MapStringStringView) map).getWrapped().get(key) : new StringValue(map.get(key))));
                }
                return result;
            default:
                return value;
        }
    }

    private List<StringValue> resolveAll(Collection<?> values) throws DictionaryValueException {
        List<StringValue> resolved = Lists.newArrayList();
        for (Object each : values instanceof AbstractStringView ? ((AbstractStringView<?>) values).getWrapped() : values) {
            resolved.add(resolve(each instanceof StringValue ? (StringValue) each : new StringValue(String.valueOf(each))));
        }
        return resolved;
    }

    private StringValue resolve(StringValue value) throws DictionaryValueException {
        Matcher matcher = MustachePlaceholderScanner.PLACEHOLDER.matcher(value.toString());
        StringBuffer text = new StringBuffer();
        boolean encrypted = value instanceof EncryptedStringValue;
        while (matcher.find()) {
            String key = matcher.group(1);
            StringValue replacement = entries.get(key);
            if (replacement == null) {
                throw new DictionaryValueException("No dictionary holds the key [%s]", key);
            }
            encrypted |= replacement instanceof EncryptedStringValue;
            matcher.appendReplacement(text, Matcher.quoteReplacement(replacement.toString()));
        }
        matcher.appendTail(text);
        return encrypted ? new EncryptedStringValue(text.toString()) : new StringValue(text.toString());
    }
}
