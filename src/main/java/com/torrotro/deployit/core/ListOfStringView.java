/*
 * Presents a List<StringValue> as a List<String>: reads turn each element into text with toString,
 * and writes wrap incoming strings in new StringValue objects, or EncryptedStringValue for
 * setEncrypted and addEncrypted. Every change goes straight to the wrapped list, and subList and
 * the iterators stay backed by it.
 */
package com.torrotro.deployit.core;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class ListOfStringView extends AbstractStringView<List<StringValue>> implements List<String> {
    public ListOfStringView(List<StringValue> wrapped) {
        super(wrapped);
    }

    /**
     * Converts the whole collection with transformToStringValue, then inserts it at index through
     * the wrapped list's addAll.
     */
    @Override
    public boolean addAll(int index, Collection<? extends String> c) {
        return getWrapped().addAll(index, transformToStringValue(c));
    }

    public String get(int index) {
        return getWrapped().get(index).toString();
    }

    public String set(int index, String element) {
        return setStringValue(index, new StringValue(element));
    }

    public String setEncrypted(int index, String element) {
        return setStringValue(index, new EncryptedStringValue(element));
    }

    /**
     * Shared by set and setEncrypted; the null check lets a slot that held null report null
     * instead of failing on toString.
     */
    private String setStringValue(final int index, final StringValue e) {
        StringValue previous = getWrapped().set(index, e);
        return previous == null ? null : previous.toString();
    }

    public void add(int index, String element) {
        getWrapped().add(index, new StringValue(element));
    }

    public void addEncrypted(int index, String element) {
        getWrapped().add(index, new EncryptedStringValue(element));
    }

    public String remove(int index) {
        return getWrapped().remove(index).toString();
    }

    /**
     * The argument goes through stringToStringValue first, because the wrapped list holds
     * StringValue objects, not strings.
     */
    public int indexOf(Object o) {
        return getWrapped().indexOf(stringToStringValue(o));
    }

    public int lastIndexOf(Object o) {
        return getWrapped().lastIndexOf(stringToStringValue(o));
    }

    public ListIterator<String> listIterator() {
        return new TransformingListIterator(getWrapped().listIterator());
    }

    public ListIterator<String> listIterator(int index) {
        return new TransformingListIterator(getWrapped().listIterator(index));
    }

    /**
     * Wraps the wrapped list's own sub-list, so changes made through the returned view land in the
     * original list.
     */
    public List<String> subList(int fromIndex, int toIndex) {
        return new ListOfStringView(getWrapped().subList(fromIndex, toIndex));
    }

    /**
     * Adapts an iterator over StringValue to one over String; set and add always wrap in plain
     * StringValue, so writes through the iterator cannot create EncryptedStringValue entries.
     */
    private static class TransformingListIterator implements ListIterator<String> {

        private ListIterator<StringValue> wrappedIterator;

        private TransformingListIterator(ListIterator<StringValue> wrappedIterator) {
            this.wrappedIterator = wrappedIterator;
        }

        public boolean hasNext() {
            return wrappedIterator.hasNext();
        }

        public String next() {
            return wrappedIterator.next().toString();
        }

        public boolean hasPrevious() {
            return wrappedIterator.hasPrevious();
        }

        public String previous() {
            return wrappedIterator.previous().toString();
        }

        public int nextIndex() {
            return wrappedIterator.nextIndex();
        }

        public int previousIndex() {
            return wrappedIterator.previousIndex();
        }

        public void remove() {
            wrappedIterator.remove();
        }

        public void set(String s) {
            wrappedIterator.set(new StringValue(s));
        }

        public void add(String s) {
            wrappedIterator.add(new StringValue(s));
        }
    }
}
