/*
 * Holds a pair of integer bounds, printed as "low-high", together with a deployment counter that
 * callers attach through the setter.
 */
package com.torrotro.deployit.core.rest.api.reports;

import java.util.concurrent.atomic.AtomicInteger;

public class Interval {
    private int lowEndValue;
    private int highEndValue;
    /**
     * Stays null until setNumberOfDeployments is called, because the constructor leaves it unset.
     */
    private AtomicInteger numberOfDeployments;

    public Interval(int lowEndValue, int highEndValue) {
        this.lowEndValue = lowEndValue;
        this.highEndValue = highEndValue;
    }

    public AtomicInteger getNumberOfDeployments() {
        return numberOfDeployments;
    }

    public void setNumberOfDeployments(AtomicInteger numberOfDeployments) {
        this.numberOfDeployments = numberOfDeployments;
    }

    @Override
    public String toString() {
        return lowEndValue + "-" + highEndValue;
    }

}
