/*
 * Checks that StringValueConverter turns an EncryptedStringValue into encrypted stored text and
 * reads it back as an encrypted value. It also checks that the list, set and map views show
 * wrapped StringValues as plain strings while writing changes through to the wrapped collection. A
 * last test checks that a shallow clone of an Environment keeps its dictionary list in order,
 * duplicates included. The converter and encrypter are per-instance fields, and the booter runs
 * once for the class.
 */
package com.torrotro.deployit.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.util.PasswordEncrypter;

/**
 * The string values, their views and the converter between stored text and values; the cloner.
 */
public class StringValueConversionTest {

    private final PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
    /**
     * Built on the same encrypter instance the assertions use, so isEncrypted checks the
     * converter's output against that encrypter.
     */
    private final StringValueConverter converter = new StringValueConverter(encrypter);

    @BeforeClass
    public static void boot() {
        // Runs once before any test; the clone test looks up the Environment descriptor through
        // Type.valueOf.
        LocalBooter.boot();
    }

    @Test
    public void encryptedValuesAreStoredEncryptedAndReadBackAsEncryptedValues() {
        String stored = converter.convert(new EncryptedStringValue("secret"));
        assertTrue(encrypter.isEncrypted(stored));
        // Stored ciphertext read back comes out as an EncryptedStringValue whose toString is the
        // plain text "secret".
        StringValue read = converter.convert(stored);
        assertTrue(read instanceof EncryptedStringValue);
        assertEquals("secret", read.toString());

        assertEquals("plain", converter.convert(new StringValue("plain")));
        assertFalse(converter.convert("plain") instanceof EncryptedStringValue);
        assertTrue(converter.convert("plain", true) instanceof EncryptedStringValue);
        // With false the function gives the plain text of an encrypted value.
        assertEquals("secret", StringValueConverter.valueToString(encrypter, false).apply(read));
        // Wrapping already-encrypted text and converting it again is expected to return that same
        // text, not encrypt it a second time.
        assertEquals(stored, StringValueConverter.valueToString(encrypter).apply(new EncryptedStringValue(stored)));
    }

    @Test
    public void listViewWritesThroughAndFindsValuesByText() {
        // The view writes into this list, so the assertions below read the same data from both
        // sides.
        List<StringValue> wrapped = Lists.newArrayList();
        ListOfStringView view = new ListOfStringView(wrapped);
        view.add("a");
        view.addEncrypted(1, "b");
        view.add("a");
        // After add, addEncrypted at index 1 and add, the view reads as "a", "b", "a" although the
        // middle element is encrypted.
        assertEquals(Arrays.asList("a", "b", "a"), view);
        assertEquals(1, view.indexOf("b"));
        assertEquals(2, view.lastIndexOf("a"));
        // Only the wrapped list shows which element is encrypted; the view hides it.
        assertTrue(wrapped.get(1) instanceof EncryptedStringValue);
        // Removes by text and only the first match: [a, b, a] becomes [b, a].
        view.remove("a");
        // The expected list holds a plain StringValue("b"), so this check relies on it comparing
        // equal to the encrypted "b" left in the list.
        assertEquals(Arrays.asList(new StringValue("b"), new StringValue("a")), wrapped);
    }

    @Test
    public void setAndMapViewsEqualPlainCollections() {
        SetOfStringView set = new SetOfStringView(Sets.newHashSet(new StringValue("a"), new EncryptedStringValue("b")));
        // Equality is checked in both directions and hash codes must match, as the Set contract
        // requires of sets that are equal.
        assertEquals(Sets.newHashSet("a", "b"), set);
        assertEquals(set, Sets.newHashSet("a", "b"));
        assertEquals(Sets.newHashSet("a", "b").hashCode(), set.hashCode());
        assertTrue(set.contains("b"));

        // put takes either a String or a StringValue; both come out as plain strings through the
        // view.
        MapStringStringView map = new MapStringStringView();
        map.put("k", "v");
        map.put("p", new EncryptedStringValue("s"));
        assertEquals(ImmutableMap.of("k", "v", "p", "s"), map);
        map.remove("k");
        // getWrapped exposes the underlying map, which keeps the value as an EncryptedStringValue.
        assertEquals(ImmutableMap.of("p", new EncryptedStringValue("s")), map.getWrapped());
    }

    @Test
    public void clonedListsKeepOrderAndDuplicates() {
        Environment env = Type.valueOf(Environment.class).getDescriptor().newInstance();
        Dictionary first = new Dictionary();
        Dictionary second = new Dictionary();
        // The list holds the same dictionary twice around another one, so the check catches both
        // reordering and dropped duplicates.
        env.setDictionaries(Lists.newArrayList(second, first, second));
        Environment clone = ConfigurationItemCloner.cloneShallow(env);
        assertEquals(Arrays.asList(second, first, second), clone.getDictionaries());
    }
}
