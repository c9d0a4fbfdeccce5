/*
 * An immutable pair whose two values are fixed at construction and read through getA and getB.
 */
package com.torrotro.deployit.util;

/**
 * A pair of values.
 */
public class Tuple<A, B> {

    private final A a;
    private final B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }
}
