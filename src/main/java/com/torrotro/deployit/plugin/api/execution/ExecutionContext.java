package com.torrotro.deployit.plugin.api.execution;

/**
 * What a running step of the execution step API sees: its log, and attributes shared by the steps of its task.
 */
public interface ExecutionContext {

    void logOutput(String output);

    void logError(String error);

    void logError(String error, Throwable t);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);
}
