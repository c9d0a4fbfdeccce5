package com.torrotro.deployit.repository;

import com.google.common.base.Function;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.util.PasswordEncrypter;

/**
 * Converts between stored text and StringValues: an EncryptedStringValue holds the plain text in
 * memory and is stored encrypted; stored encrypted text reads back as an EncryptedStringValue.
 */
public class StringValueConverter {

    private final PasswordEncrypter passwordEncrypter;

    public StringValueConverter(PasswordEncrypter passwordEncrypter) {
        this.passwordEncrypter = passwordEncrypter;
    }

    public String convert(StringValue value) {
        return value instanceof EncryptedStringValue ? passwordEncrypter.ensureEncrypted(value.toString()) : value.toString();
    }

    public StringValue convert(String text) {
        return convert(text, false);
    }

    /** With encrypt, the value is kept as an EncryptedStringValue even if the text was not encrypted. */
    public StringValue convert(String text, boolean encrypt) {
        if (encrypt || passwordEncrypter.isEncrypted(text)) {
            return new EncryptedStringValue(passwordEncrypter.ensureDecrypted(text));
        }
        return new StringValue(text);
    }

    public static Function<StringValue, String> valueToString(PasswordEncrypter passwordEncrypter) {
        return valueToString(passwordEncrypter, true);
    }

    /** Without encrypt, encrypted values are given as plain text. */
    public static Function<StringValue, String> valueToString(final PasswordEncrypter passwordEncrypter, final boolean encrypt) {
        final StringValueConverter converter = new StringValueConverter(passwordEncrypter);
        return new Function<StringValue, String>() {
            @Override
            public String apply(StringValue input) {
                return encrypt ? converter.convert(input) : input.toString();
            }
        };
    }
}
