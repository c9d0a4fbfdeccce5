/*
 * Wraps a set of StringValue so it can be used as Set<String>.
 */
package com.torrotro.deployit.core;

import java.util.Set;

public class SetOfStringView extends AbstractStringView<Set<StringValue>> implements Set<String> {
    public SetOfStringView(Set<StringValue> wrapped) {
        super(wrapped);
    }
}
