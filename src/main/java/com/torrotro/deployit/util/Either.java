package com.torrotro.deployit.util;

/**
 * Holds either a left or a right value; the other side is null.
 */
public class Either<L, R> {

    private final L left;
    private final R right;

    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L left) {
        return new Either<L, R>(left, null);
    }

    public static <L, R> Either<L, R> right(R right) {
        return new Either<L, R>(null, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
