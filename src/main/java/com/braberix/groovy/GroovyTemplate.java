package com.braberix.groovy;

import com.apimastery.logging.Logger;
import com.apimastery.logging.LoggerFactory;
import com.braberix.output.OutputValue;

import groovy.lang.Binding;
import groovy.lang.Closure;

import java.io.IOException;

/**
 * Template text is compiled once as the body of a closure over out. render and stream each run a
 * clone with their own delegate.
 */
public class GroovyTemplate {
    private static final Class<?> CLASS = GroovyTemplate.class;
    private static final String CLASS_NAME = CLASS.getName();

    private static final Logger LOGGER = LoggerFactory.getLogger(CLASS);

    //
    // --- Static Data Members ---
    //

    /**
     * Name of the template function that prints a value to the template's 'out'.
     */
    public static final String WRITE_OUT_CALL = "write";

    // Head of the generated script: declares a method returning a closure over 'out'
    private static final String EXPRESSION_HEAD =
            new StringBuilder()
            .append("package ").append("com.braberix.groovy").append("\n")
            .append(GroovyFunctions.getAllHelperFunctionsStaticImport()).append("\n")
            .append("def ").append("scriptOutput(){").append("return{out->")
            .append("def ").append(WRITE_OUT_CALL).append("={value->out.print value};")
            .toString();

    // Closes the closure and the method opened by EXPRESSION_HEAD
    private static final String EXPRESSION_TAIL = "}};";

    //
    // --- Instance Data Members ---
    //

    private final Closure<?> mTemplateClosure;


    //
    // --- Constructor(s) ---
    //

    public GroovyTemplate(String templateText) {
        // Wrap the template text with head and tail
        StringBuilder sb = new StringBuilder();
        // Produces "package ...;import static ...;def scriptOutput(){return{out->def
        // write={value->out.print value};<template>}};". The template must be Groovy statements,
        // and write(x) prints x to out.
        sb.append(EXPRESSION_HEAD);
        sb.append(templateText);
        sb.append(EXPRESSION_TAIL);

        // Compiled at construction, so a Groovy syntax error in the template fails here as a
        // RuntimeException and not at render time.
        mTemplateClosure = GroovySupport.compileAsClosure(sb.toString(),
                "ApiSimTemplateScript", "scriptOutput");
    }

    //
    // --- GroovyTemplate Methods ---
    //

    public String render(Binding binding) {
        final String locp = CLASS_NAME +
                ".render(Binding)";

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(locp + ": " + "entering...");
        }


        // Clone the pre-compiled scripts closure
        Closure<?> closure = (Closure<?>) mTemplateClosure.clone();

        // Cast to Writable so you can get a String response back
        closure = closure.asWritable();

        // Set the groovy.lang.Binding in the Closure copy
        closure.setDelegate(binding);

        // toString of the writable closure collects only what the template printed to out. The
        // closure's return value is discarded.
        return closure.toString();
    }

    public void stream(final OutputValue outputValue, final Binding binding) {
        final String locp = CLASS_NAME +
                ".stream(OutputValue, Binding)";

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(locp + ": " + "entering...");
        }

        // Clone the pre-compiled scripts closure
        Closure<?> closure = (Closure<?>) mTemplateClosure.clone();

        // Set the groovy.lang.Binding in the Closure copy
        closure.setDelegate(binding);

        // Call the closure with a custom output as an arg
        // to save the output directly to the OutputValue
        outputValue.startAppend();
        // endAppend runs even when the template throws, and the exception then propagates to the
        // caller.
        try {
            closure.call(new GroovyTemplateOutput() {
                @Override
                public void print(byte[] b) throws IOException {
                    // Byte prints go through write, so both forms reach outputValue.
                    this.write(b);
                }

                @Override
                public void write(byte[] b) throws IOException {
                    outputValue.append(b);
                }

                @Override
                public void write(char[] cbuf, int off, int len) throws IOException {
                    // Zero-length writes are skipped, so an empty string is never appended.
                    if (len > 0) {
                        outputValue.append(new String(cbuf, off, len));
                    }
                }

                // flush and close do nothing, because startAppend and endAppend already bracket
                // outputValue.
                @Override
                public void flush() throws IOException {}

                @Override
                public void close() throws IOException {}
            });
        } finally {
            outputValue.endAppend();
        }
    }
}
