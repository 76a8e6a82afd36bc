/*
 * Turns template text into GroovyTemplatePlaceholder fragments and checks what they write. The
 * helpers chain the steps in the order the code needs them. First setTemplate and setPlaceholders,
 * then build, which must yield exactly one fragment. Then resolve against an OutputContext, where
 * 0 means success, and finally output through DfltFragmentOutputFactory. The tests cover `${...}`
 * expressions, `<% %>` code, `<%{ %>`…`<%}%>` blocks, escaping, the charset of byte output,
 * case-insensitive references to named placeholders, and failures at build and at resolve.
 */
package com.braberix.groovy;

import com.braberix.common.type.BuilderException;
import com.braberix.context.SimAttribute;
import com.braberix.io.StreamOutputSupplier;
import com.braberix.io.WriterOutputSupplier;
import com.braberix.io.txt.MultiMarkCharReader;
import com.braberix.output.DfltFragmentOutputFactory;
import com.braberix.output.Fragment;
import com.braberix.output.OutputContext;
import com.braberix.output.Placeholder;
import com.braberix.output.txt.TextTemplateParser;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class GroovyTemplatePlaceholdersBuilderTest {

    /**
     * `named` may be null when the template refers to no other placeholder.
     */
    private static GroovyTemplatePlaceholder build(String text, List<Placeholder> named) throws BuilderException {
        GroovyTemplatePlaceholdersBuilder builder = new GroovyTemplatePlaceholdersBuilder();
        builder.setTemplate(text);
        builder.setPlaceholders(named);
        List<Fragment> fragments = builder.build();
        assertEquals(1, fragments.size());
        return (GroovyTemplatePlaceholder) fragments.get(0);
    }

    private static void output(Placeholder ph, OutputContext oc) {
        // A placeholder whose evaluation fails returns 1 here instead of throwing, as the last
        // test shows.
        assertEquals(0, ph.resolve(oc));
        new DfltFragmentOutputFactory().getInstance(oc).output(ph);
    }

    private static String toWriter(String text, Map<String, Object> values, List<Placeholder> named) throws BuilderException {
        StringWriter out = new StringWriter();
        OutputContext oc = new OutputContext(null, new WriterOutputSupplier(out));
        // Each entry becomes a context variable that `${...}` reads by name.
        values.forEach(oc::set);
        output(build(text, named), oc);
        return out.toString();
    }

    @Test
    void buildsResolvesAndWritesToWriter() throws BuilderException {
        // Trace: `<% def x = 2 %>` defines x, so `${x * 3}` writes 6. The `<%{ for ... %>` opener
        // and the `<%}%>` closer wrap `[${i}]`, which repeats for i = 1..3.
        String text = "Hello ${name}! <% def x = 2 %>${x * 3} <%{ for (i in 1..n) %>[${i}]<%}%>";
        assertEquals("Hello Bob! 6 [1][2][3]", toWriter(text, Map.of("name", "Bob", "n", 3), null));

        // Quotes, backslashes, a literal `\n` and CRLF pass through unchanged, and so do `$ 5` and
        // `$name` without braces. Only `${...}` is evaluated, even across a newline, and Groovy
        // escapes inside it apply, so '\t' becomes a tab.
        String plain = "say \"hi\"\\ it's \\n\r\nPrice: $ 5 $name ${\"Dear \" +\n name}|${'a\\tb'}|${-1}";
        assertEquals("say \"hi\"\\ it's \\n\r\nPrice: $ 5 $name Dear Bob|a\tb|-1",
                toWriter(plain, Map.of("name", "Bob"), null));

        String spans = "ab${x}<%{ if (x) %>c<%}%><%  %><% y = 1 %>";
        // The snippet must start at offset 0 and span the whole input, including the empty `<%
        // %>`, so parsing drops no characters.
        TemplateSnippet snippet = new GroovyTemplateSnippetGenerator().tokensToTemplateSnippet(
                new TextTemplateParser().parse(new MultiMarkCharReader(new StringReader(spans))));
        assertEquals(0, snippet.getStartOffset());
        assertEquals(spans.length(), snippet.getTotalLength());
    }

    @Test
    void writesBytesInTheOutputCharset() throws BuilderException {
        // Streaming and non-streaming output must produce identical bytes.
        for (boolean streaming : new boolean[] {true, false}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputContext oc = new OutputContext(null, new StreamOutputSupplier(out));
            oc.set("name", "Zoë");
            GroovyTemplatePlaceholder ph = build("é ${name}", null);
            ph.setUseStreaming(streaming);
            output(ph, oc);
            // With no OUTPUT_CHARSET set, the bytes come out as UTF-8, where 'é' takes two bytes.
            assertArrayEquals("é Zoë".getBytes(StandardCharsets.UTF_8), out.toByteArray());

            out.reset();
            // Setting the charset on the same context changes the next output of the same
            // placeholder; 'é' is then a single byte.
            oc.set(SimAttribute.OUTPUT_CHARSET, "ISO-8859-1");
            output(ph, oc);
            assertArrayEquals("é Zoë".getBytes(StandardCharsets.ISO_8859_1), out.toByteArray());
        }
    }

    @Test
    void referencesNamedPlaceholdersInAnyCase() throws BuilderException {
        GroovyTemplatePlaceholder greeting = build("Hi ${name}", null);
        greeting.setName("greeting");
        // `${Greeting}` finds the placeholder named "greeting" despite the case, and renders it
        // with the outer context's name=Ann.
        assertEquals("[Hi Ann]", toWriter("[${Greeting}]", Map.of("name", "Ann"), List.of(greeting)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputContext oc = new OutputContext(null, new StreamOutputSupplier(out));
        oc.set("name", "Zoë");
        // The same named placeholder also works for byte output and picks up the new name value.
        output(build("[${GREETING}]", List.of(greeting)), oc);
        assertEquals("[Hi Zoë]", out.toString(StandardCharsets.UTF_8));

        GroovyTemplatePlaceholder other = build("x", null);
        other.setName("GREETING");
        // Two names that differ only in case clash, so build fails.
        assertThrows(BuilderException.class, () -> build("${greeting}", List.of(greeting, other)));
        // A blank name is rejected as well.
        other.setName(" ");
        assertThrows(BuilderException.class, () -> build("${greeting}", List.of(greeting, other)));
    }

    @Test
    void failsOnBadTemplatesAndUnresolvedValues() throws BuilderException {
        // In order: an unclosed expression, unclosed code, an unclosed block, a block closer with
        // no opener, and an expression syntax error.
        for (String bad : new String[] {"a ${b", "a <% b", "<%{ if (true) %>a", "a<%}%>", "${1 +}"}) {
            assertThrows(BuilderException.class, () -> build(bad, null), bad);
        }
        // Build succeeds because `missing` is only looked up at resolve, where calling a method on
        // its null value fails and resolve reports 1.
        GroovyTemplatePlaceholder ph = build("${missing.length()}", null);
        assertEquals(1, ph.resolve(new OutputContext(null, new WriterOutputSupplier(new StringWriter()))));
    }
}
