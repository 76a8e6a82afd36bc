package com.braberix.groovy;

import groovy.lang.Closure;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyObject;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * Shared class loader plus helpers that compile Groovy source into classes, or into closures
 * returned by a named method.
 */
public class GroovySupport {
    //
    // --- STATIC Data Members ---
    //

    private static final GroovyClassLoader clGroovySharedClassLoader = newClassLoader();

    //
    // --- STATIC Accessors ---
    //

    public static GroovyClassLoader getSharedClassLoader() {
        return clGroovySharedClassLoader;
    }

    //
    // --- STATIC Helper Methods ---
    //

    public static GroovyClassLoader newClassLoader() {
        return newClassLoader(null);
    }

    /**
     * Created inside doPrivileged so this code's permissions apply to the class loader creation. A
     * null parent uses GroovyClassLoader's no-arg constructor.
     */
    public static GroovyClassLoader newClassLoader(final GroovyClassLoader parentLoader) {
        return AccessController.doPrivileged(new PrivilegedAction<GroovyClassLoader>() {
            @Override
            public GroovyClassLoader run() {
                return parentLoader != null ?
                        new GroovyClassLoader(parentLoader) : new GroovyClassLoader();
            }
        });
    }

    public static Class<?> compileToClass(GroovyClassLoader classLoader,
                                          String source, String fileName,
                                          String codeSourceLocation) {

        GroovyCodeSource gcs = new GroovyCodeSource(source, fileName, codeSourceLocation);
        Class<?> parsedClass;

        try {
            parsedClass = classLoader.parseClass(gcs);
        } catch (CompilationFailedException e) {
            // Compile errors become an unchecked RuntimeException whose message carries the whole
            // source and the compiler message. The original exception is not attached as the
            // cause.
            throw new RuntimeException("Failed to parse the groovy code=[" + source + "]" + ": " + e.getMessage());
        }

        return parsedClass;
    }

    //
    // --- STATIC Helper Methods for Compiled Scripting ---
    //

    private static final AtomicInteger clScriptCounter = new AtomicInteger();

    public static Closure<?> compileAsClosure(String source, String baseFileName, String body) {
        return compileAsClosure(source, baseFileName, body, null);
    }

    /**
     *
     * @param source    The source script to compile.
     * @param baseFileName  The base of the script's source file name (e.g. <baseFileName><n>.groovy).
     * @param body          The name of the method that returns the closure.
     * @param args          Arguments passed to that method.
     *
     * @return  A groovy Closure instance.
     */
    public static Closure<?> compileAsClosure(String source, String baseFileName,
                                              String body, Object args) {

        // Create a unique filename using the base and an incrementing counter
        int id = clScriptCounter.incrementAndGet();
        // For example, "ApiSimTemplateScript7.groovy". This counter is separate from
        // GroovyScriptExecutor's, and the different prefixes keep the names apart.
        String fileName = baseFileName + id + ".groovy";

        // Compile the script, get back a new Class instance
        Class<?> c = compileToClass(getSharedClassLoader(), source, fileName, "x");

        // Invoke the "body" method of the newly parsed class and cast its return value
        // to a Closure that can be called to run the script
        Closure<?> closure;
        try {
            // The class needs a public no-arg constructor, and the named method must return a
            // Closure, otherwise the cast fails. Null args calls it without arguments.
            GroovyObject go = (GroovyObject) c.newInstance();
            closure = (Closure<?>) go.invokeMethod(body, args);
            // DELEGATE_FIRST makes names resolve against the delegate, which is the binding set at
            // evaluation time, before the owning script. So binding variables shadow script
            // members.
            closure.setResolveStrategy(Closure.DELEGATE_FIRST);
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex.getMessage());
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex.getMessage());
        }

        return closure;
    }
}
