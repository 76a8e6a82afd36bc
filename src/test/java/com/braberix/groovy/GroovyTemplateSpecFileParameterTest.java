/*
 * Tests GroovyTemplateSpecFileParameter, whose value is the text of a file whose path is itself a
 * Groovy template. The path is rendered against the context passed to getValue, so one parameter
 * reads different files as the context changes. The tests also cover literal paths, Base64-encoded
 * specs, the errors raised, and the parameter used as a context value inside a placeholder.
 */
package com.braberix.groovy;

import com.braberix.context.Context;
import com.braberix.context.SimAttribute;
import com.braberix.io.WriterOutputSupplier;
import com.braberix.output.DfltFragmentOutputFactory;
import com.braberix.output.OutputContext;
import com.braberix.output.Placeholder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class GroovyTemplateSpecFileParameterTest {

    @TempDir
    Path dir;

    private String write(String name, String text) throws Exception {
        // Files are written as UTF-8, so the 'ü' in b.txt checks that reading decodes the same
        // way.
        return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8).toString();
    }

    @Test
    void rendersTheTemplatedSpecOnEveryCall() throws Exception {
        write("a.txt", "text A");
        write("b.txt", "text B ü");
        GroovyTemplateSpecFileParameter parm = new GroovyTemplateSpecFileParameter(dir + "/${name}.txt");
        // Even with snapshot on, the second call reads b.txt, so the path is rendered again on
        // every call.
        parm.setIsSnapshot(true);
        Context context = new Context(null);
        context.set("name", "a");
        assertEquals("text A", parm.getValue(context));
        context.set("name", "b");
        assertEquals("text B ü", parm.getValue(context));

        context.set(SimAttribute.SIM, Map.of("file", "a"));
        // `_sim` exposes the SimAttribute.SIM value, here a map, so `${_sim.file}` becomes "a".
        assertEquals("text A", new GroovyTemplateSpecFileParameter(dir + "/${_sim.file}.txt").getValue(context));
    }

    @Test
    void usesPlainAndBase64SpecsAndReportsErrors() throws Exception {
        // A `$` not followed by `{` stays literal in the path, and getValue accepts a null
        // context.
        String plain = write("$plain.txt", "plain");
        assertEquals("plain", new GroovyTemplateSpecFileParameter(plain).getValue(null));
        // With the flag set to true, the spec is Base64-decoded to the templated path, and
        // `${name}` then renders to "$plain".
        String base64 = Base64.getEncoder().encodeToString((dir + "/${name}.txt").getBytes(StandardCharsets.UTF_8));
        Context context = new Context(null);
        context.set("name", "$plain");
        assertEquals("plain", new GroovyTemplateSpecFileParameter(base64, true).getValue(context));

        // A null spec is rejected when the parameter is constructed.
        assertThrows(IllegalArgumentException.class, () -> new GroovyTemplateSpecFileParameter(null));
        String missing = dir + "/missing.txt";
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new GroovyTemplateSpecFileParameter(missing).getValue(null));
        // A read failure's message includes the path that could not be read.
        assertTrue(e.getMessage().contains(missing), e.getMessage());

        StringWriter out = new StringWriter();
        OutputContext oc = new OutputContext(null, new WriterOutputSupplier(out));
        // Stored as a context value, the parameter makes `${body}` yield the file's text.
        oc.set("body", new GroovyTemplateSpecFileParameter(plain));
        GroovyTemplatePlaceholdersBuilder builder = new GroovyTemplatePlaceholdersBuilder();
        builder.setTemplate("<${body}>");
        Placeholder ph = (Placeholder) builder.build().get(0);
        assertEquals(0, ph.resolve(oc));
        new DfltFragmentOutputFactory().getInstance(oc).output(ph);
        assertEquals("<plain>", out.toString());
    }
}
