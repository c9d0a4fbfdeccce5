/*
 * Runs scripted console input through the Interpreter and records what the script did. The input
 * goes through a jline ConsoleReader reading an in-memory UTF-8 stream, using a terminal without
 * line editing and discarding its output. The shared list is exposed to the script engine as
 * "out", so statements append values that the tests then compare. The static isComplete check is
 * also tested directly on single statements.
 */
package com.torrotro.deployit.cli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jline.UnsupportedTerminal;
import jline.console.ConsoleReader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InterpreterTest {

    /**
     * Values the interpreted script appends through "out". JUnit makes a new instance for each
     * test, so each test starts with an empty list.
     */
    private final List<Object> out = new ArrayList<Object>();

    private void interpret(String input) throws Exception {
        ScriptEngineBuilder engine = new ScriptEngineBuilder();
        engine.put("out", out);
        ConsoleReader console = new ConsoleReader(new ByteArrayInputStream(input.getBytes("UTF-8")), new ByteArrayOutputStream(), new UnsupportedTerminal());
        new Interpreter(console, engine, CliOptions.parse()).interpret();
    }

    @Test
    public void aBlockRunsOnceAnEmptyLineEndsIt() throws Exception {
        // The indented lines form one for-block that the empty line closes, giving 0, 1, 2 and 3.
        // Only after that does total, now 0+1+2+3 = 6, get added.
        interpret("total = 0\nfor i in range(4):\n    total += i\n    out.add(i)\n\nout.add(total)\n");
        assertEquals(Arrays.<Object>asList(0, 1, 2, 3, 6), out);
    }

    @Test
    public void anOpenBracketContinuesTheStatementAndErrorsDoNotEndTheLoop() throws Exception {
        // "1 +" leaves the bracket open, so the next line joins it and 3 is added. The undefined
        // name fails without stopping the loop, and help prints only. Then 4 is added, and quit
        // stops the reading, so 5 is never added.
        interpret("out.add(1 +\n  2)\nundefined_name\nhelp\nout.add(4)\nquit\nout.add(5)\n");
        assertEquals(Arrays.<Object>asList(3, 4), out);
    }

    @Test
    public void pythonDecidesWhenAStatementIsComplete() {
        assertTrue(Interpreter.isComplete("x = 1"));
        assertFalse(Interpreter.isComplete("if x:"));
        assertFalse(Interpreter.isComplete("if x:\n    y = 1"));
        assertTrue(Interpreter.isComplete("if x:\n    y = 1\n"));
        // A statement with a syntax error counts as complete, so it is run and reported rather
        // than waiting for more lines.
        assertTrue(Interpreter.isComplete("x = = 1"));
    }
}
