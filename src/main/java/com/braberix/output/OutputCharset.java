package com.braberix.output;

import com.braberix.context.SimAttribute;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class OutputCharset {

    /**
     * The charset named by the context's SimAttribute.OUTPUT_CHARSET, else UTF-8.
     */
    public static Charset determineCharset(OutputContext oc, Placeholder placeholder) {
        // Any object works as the name because its toString is used, and a name Java does not know
        // makes Charset.forName throw.
        Object name = oc.get(SimAttribute.OUTPUT_CHARSET);
        return name != null ? Charset.forName(name.toString()) : StandardCharsets.UTF_8;
    }
}
