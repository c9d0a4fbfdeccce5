package com.torrotro.deployit.cli;

import com.torrotro.deployit.cli.help.HelpScanner;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import jline.console.ConsoleReader;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

/**
 * The Jython read-eval-print loop on the console. A statement that opens a block (or leaves a bracket open) is read
 * on until Python sees it complete, as in Python's own prompt: a block ends with an empty line. {@code help} lists
 * the CLI objects, {@code quit} or the end of input ends the loop.
 */
public class Interpreter {

    private static final String PROMPT = "deployit > ";
    private static final String CONTINUATION = "... ";

    private final ConsoleReader console;
    private final ScriptEngine engine;

    public Interpreter(ConsoleReader console, ScriptEngineBuilder scriptEngine, CliOptions options) {
        this.console = console;
        this.engine = scriptEngine.build();
    }

    public void evaluate(Reader script) throws ScriptException {
        engine.eval(script);
    }

    public void interpret() throws IOException {
        StringBuilder source = new StringBuilder();
        String line;
        while ((line = console.readLine(source.length() == 0 ? PROMPT : CONTINUATION)) != null) {
            if (source.length() == 0) {
                String command = line.trim();
                if (command.equals("quit")) {
                    return;
                } else if (command.equals("help")) {
                    HelpScanner.printHelp(cliObjectClasses());
                    continue;
                } else if (command.length() == 0) {
                    continue;
                }
            } else {
                source.append('\n');
            }
            source.append(line);
            if (isComplete(source.toString())) {
                run(source.toString());
                source.setLength(0);
            }
        }
    }

    /** Python's rule for its prompt; a syntax error counts as complete, so that running it reports the error. */
    static boolean isComplete(String source) {
        try {
            return Py.compile_command_flags(source, "<input>", CompileMode.single, new CompilerFlags(), true) != Py.None;
        } catch (PyException e) {
            return true;
        }
    }

    private void run(String source) {
        try {
            Object result = engine.eval(source);
            if (result != null) {
                System.out.println(result);
            }
        } catch (ScriptException e) {
            System.err.println(e.getMessage());
        } catch (RuntimeException e) {
            System.err.println(e);
        }
    }

    /** The classes of the CLI objects in the engine. */
    private Set<Class<?>> cliObjectClasses() {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        for (Object value : engine.getBindings(ScriptContext.ENGINE_SCOPE).values()) {
            if (value != null && value.getClass().isAnnotationPresent(CliObject.class)) {
                classes.add(value.getClass());
            }
        }
        return classes;
    }
}
