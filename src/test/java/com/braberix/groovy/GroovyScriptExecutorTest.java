/*
 * Exercises GroovyScriptExecutor from loading function definitions to running expressions.
 * Functions come from script files, from a directory given to the constructor, or from source
 * strings. Expressions can be compiled once and run against different variable maps, and each
 * stage raises its own kind of failure. The last test turns to GroovySupport's lower-level
 * helpers, which compile source into a class or a closure. Each test builds its own executor, and
 * tests that need files write them into a JUnit temporary directory first.
 */
package com.braberix.groovy;

import com.braberix.context.Context;
import com.braberix.scripting.CompiledScriptCode;
import com.braberix.scripting.ScriptingException;

import groovy.lang.Closure;
import groovy.lang.MissingMethodException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class GroovyScriptExecutorTest {

    @TempDir
    Path dir;

    @Test
    void callsMethodsOfLoadedScriptFilesByName() throws Exception {
        // The script reads `town`, which is not in the variable map, so the expected "hi Bob from
        // Oslo" takes `who` from vars and `town` from the Context passed in as `_context`.
        Files.writeString(dir.resolve("greet.groovy"), "def greet(n) { \"hi $n from $town\" }");
        // This file cannot be parsed, yet the constructor is expected to succeed and `greet` still
        // works, so one broken file in the directory does not stop the others loading.
        Files.writeString(dir.resolve("broken.groovy"), "def broken( {");
        GroovyScriptExecutor executor = new GroovyScriptExecutor(dir.toString());
        Context context = new Context(null);
        context.set("town", "Oslo");
        Map<String, Object> vars = new HashMap<>(Map.of("_context", context, "who", "Bob"));
        assertEquals("hi Bob from Oslo", String.valueOf(executor.execute("greet(who)", vars)));
    }

    @Test
    void compilesOnceAndRunsWithOtherVars() throws ScriptingException {
        GroovyScriptExecutor executor = new GroovyScriptExecutor();
        CompiledScriptCode code = executor.compile("a * b");
        // The same compiled code gives 2*3=6 and then 4*5=20, so it keeps no values from an
        // earlier run.
        assertEquals(6, executor.execute(code, new HashMap<>(Map.of("a", 2, "b", 3))));
        assertEquals(20, executor.execute(code, new HashMap<>(Map.of("a", 4, "b", 5))));
        // A null variable map is accepted for a plain expression.
        assertEquals(3, executor.execute("1 + 2", null));
        // getGlobal hands back the same instance on each call.
        assertSame(GroovyScriptExecutor.getGlobal(), GroovyScriptExecutor.getGlobal());
    }

    @Test
    void scriptErrorPaths() throws Exception {
        GroovyScriptExecutor executor = new GroovyScriptExecutor();
        Path good = Files.writeString(dir.resolve("twice.groovy"), "def twice(x) { x * 2 }");
        // The return value counts files actually loaded: the missing path is skipped without an
        // exception, so only one counts.
        assertEquals(1, executor.loadScriptFiles(good.toString(), dir.resolve("missing.groovy").toString()));
        executor.loadScript("def thrice(x) { x * 3 }");
        // Functions from a file and from a string share one scope: twice(2)=4, then thrice(4)=12.
        assertEquals(12, executor.execute("thrice(twice(2))", new HashMap<>()));
        assertThrows(ScriptingException.class, () -> executor.loadScript("def broken( {"));
        assertThrows(ScriptingException.class, () -> executor.compile("1 +"));
        // An unknown function is not wrapped in ScriptingException; Groovy's own
        // MissingMethodException reaches the caller.
        assertThrows(MissingMethodException.class, () -> executor.execute("nowhere(1)", new HashMap<>()));
    }

    @Test
    void groovySupportCompiles() throws Exception {
        RuntimeException e = assertThrows(RuntimeException.class, () ->
                GroovySupport.compileToClass(GroovySupport.getSharedClassLoader(), "class Bad {", "Bad.groovy", "x"));
        // The message must quote the offending source and carry the parser's "Unexpected" wording.
        assertTrue(e.getMessage().contains("class Bad {") && e.getMessage().contains("Unexpected"), e.getMessage());
        Class<?> c = GroovySupport.compileToClass(GroovySupport.getSharedClassLoader(),
                "class Good { def hi() { 'hi' } }", "Good.groovy", "x");
        assertEquals("hi", c.getMethod("hi").invoke(c.getDeclaredConstructor().newInstance()));
        // compileAsClosure runs `make` and returns the closure it yields, so calling it with 2
        // gives 2+1=3.
        Closure<?> closure = GroovySupport.compileAsClosure("def make() { { x -> x + 1 } }", "Test", "make");
        assertEquals(3, closure.call(2));
    }
}
