package com.torrotro.deployit.cli;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Holds the Jython script engine (javax.script) from construction on, so objects can be put into it before the
 * interpreter exists.
 */
public class ScriptEngineBuilder {

    private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("python");

    public ScriptEngineBuilder() {
        if (engine == null) {
            throw new IllegalStateException("No Jython script engine (\"python\") on the classpath");
        }
    }

    public void put(String name, Object value) {
        engine.put(name, value);
    }

    public ScriptEngine build() {
        return engine;
    }
}
