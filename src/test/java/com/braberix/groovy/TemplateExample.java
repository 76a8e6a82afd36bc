/*
 * Reads a UTF-8 template file and stores each name=value argument in an OutputContext that writes
 * to standard output. It then builds the template's fragments, resolving and outputting each in
 * turn.
 */
package com.braberix.groovy;

import com.braberix.io.StreamOutputSupplier;
import com.braberix.output.DfltFragmentOutputFactory;
import com.braberix.output.Fragment;
import com.braberix.output.OutputContext;
import com.braberix.output.Placeholder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Example caller: fills in a template file with name=value pairs and writes it to standard output.
 * Usage: TemplateExample TEMPLATE_FILE [name=value ...]
 */
public class TemplateExample {

    public static void main(String[] args) throws Exception {
        // The template is decoded as UTF-8 whatever the platform default.
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        OutputContext oc = new OutputContext(null, new StreamOutputSupplier(System.out));
        for (int i = 1; i < args.length; i++) {
            // The split happens at the first '=', so a value may itself contain '='.
            int eq = args[i].indexOf('=');
            oc.set(args[i].substring(0, eq), args[i].substring(eq + 1));
        }

        GroovyTemplatePlaceholdersBuilder builder = new GroovyTemplatePlaceholdersBuilder();
        builder.setTemplate(text);
        // Each fragment is resolved against the context before output, so its variables have
        // values when it is written.
        for (Fragment fragment : builder.build()) {
            ((Placeholder) fragment).resolve(oc);
            new DfltFragmentOutputFactory().getInstance(oc).output(fragment);
        }
    }
}
