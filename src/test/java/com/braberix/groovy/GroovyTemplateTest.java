/*
 * Covers GroovyTemplate, a script whose `write` calls produce its output, and
 * GroovyTemplateBinding, which supplies the script's variables. render returns the written text.
 * stream hands each written piece to an OutputValue, keeping byte arrays as bytes, and ends the
 * append even when the script throws. The binding tests fix the lookup order across vars, named
 * placeholders, context, config, Parameter values and underscore names. The rest checks the helper
 * functions, their handling of null, and locale independence.
 */
package com.braberix.groovy;

import com.braberix.config.AppConfig;
import com.braberix.context.Context;
import com.braberix.context.SimAttribute;
import com.braberix.io.WriterOutputSupplier;
import com.braberix.output.OutputContext;
import com.braberix.output.OutputValue;
import com.braberix.parms.Parameter;

import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class GroovyTemplateTest {

    private static Context context() {
        return new Context(new AppConfig(new Properties()));
    }

    private static String render(String text, Context context, Map<String, Object> vars) {
        return new GroovyTemplate(text).render(new GroovyTemplateBinding(context, vars));
    }

    @Test
    void rendersWhatTheTemplateWrites() {
        Context context = context();
        context.set("n", 21);
        Map<String, Object> vars = new HashMap<>(Map.of("name", "Ann"));
        // `write` appends with no separator: "Hi Ann, " from vars, then 21*2=42 from the context's
        // n.
        assertEquals("Hi Ann, 42", render("write \"Hi ${name}, \" ; write n * 2", context, vars));
    }

    @Test
    void syntaxErrorFailsInConstructor() {
        // The source is compiled in the constructor, so a syntax error fails before any render.
        assertThrows(RuntimeException.class, () -> new GroovyTemplate("write 'a' +"));
    }

    @Test
    void streamsTextAndBytesBetweenStartAndEndAppend() {
        OutputValue ov = new OutputValue();
        Map<String, Object> vars = new HashMap<>(Map.of("bytes", "é".getBytes(StandardCharsets.UTF_8)));
        // Both `out.print` and `write` keep a byte[] as its own byte part, so there are three
        // parts and neither byte part is turned into text.
        new GroovyTemplate("write 'a'; out.print bytes; write bytes").stream(ov, new GroovyTemplateBinding(context(), vars));
        List<Object> parts = ov.getParts();
        assertEquals(3, parts.size());
        assertEquals("a", parts.get(0));
        assertArrayEquals("é".getBytes(StandardCharsets.UTF_8), (byte[]) parts.get(1));
        assertArrayEquals("é".getBytes(StandardCharsets.UTF_8), (byte[]) parts.get(2));
    }

    @Test
    void endAppendRunsWhenTheTemplateThrows() {
        boolean[] ended = {false};
        // The override only records that endAppend ran.
        OutputValue ov = new OutputValue() {
            @Override
            public void endAppend() { ended[0] = true; }
        };
        GroovyTemplate template = new GroovyTemplate("write 'a'; throw new IllegalStateException('boom')");
        assertThrows(IllegalStateException.class, () -> template.stream(ov, new GroovyTemplateBinding(context())));
        assertTrue(ended[0]);
        // Output written before the exception is kept.
        assertEquals(List.of("a"), ov.getParts());
    }

    @Test
    void looksNamesUpInOrder() {
        Properties props = new Properties();
        props.setProperty("a", "cfg");
        props.setProperty("b", "cfg");
        props.setProperty("c", "cfg");
        props.setProperty("d", "cfg");
        OutputContext oc = new OutputContext(new AppConfig(props), new WriterOutputSupplier(new StringWriter()));
        oc.set("a", "ctx");
        oc.set("b", "ctx");
        oc.set("c", "ctx");
        oc.set("p", (Parameter) ctx -> "param:" + ctx.get("c"));
        oc.set(SimAttribute.INPUT, "request");
        GroovyTemplateBinding binding = new GroovyTemplateBinding(oc, new HashMap<>(Map.of("a", "var")));
        Map<String, Object> placeholders = new HashMap<>();
        placeholders.put("a", new GroovyTemplatePlaceholder("write 'ph-a'"));
        placeholders.put("b", new GroovyTemplatePlaceholder("write 'ph-b'"));
        binding.setPlaceholders(placeholders);

        // Order traced: `a` exists in vars, placeholders, context and config, and vars win. `b`
        // renders its placeholder ahead of the context. `c` takes the context over config, and `d`
        // falls back to config.
        assertEquals("var", binding.getVariable("a"));
        assertEquals("ph-b", binding.getVariable("b"));
        assertEquals("ctx", binding.getVariable("c"));
        assertEquals("cfg", binding.getVariable("d"));
        // A Parameter value is called with the context, and its result is returned instead of the
        // object.
        assertEquals("param:ctx", binding.getVariable("p"));
        // `_request` maps to SimAttribute.INPUT.
        assertEquals("request", binding.getVariable("_request"));
        assertSame(oc, binding.getVariable("_context"));
        assertNull(binding.getVariable("nowhere"));
        // With no context, `_context` is null rather than an error.
        assertNull(new GroovyTemplateBinding((Context) null).getVariable("_context"));
    }

    @Test
    void helperFunctionsWork() {
        Map<String, Object> vars = new HashMap<>();
        // t=0 milliseconds is the epoch, which gives 1970-01-01 00:00 UTC.
        vars.put("t", 0L);
        String text = "write trim(' x ') + '|' + format(3.14159, '%.2f') + '|' + format(1234.5, '%,.1f', 'de')"
                + " + '|' + format(1234.5, '%,.1f', 'de', 'DE') + '|' + formatDateTime(t, 'yyyy-MM-dd HH:mm', 'UTC')"
                + " + '|' + formatDateTime('now', 'yyyy') + '|' + httpDateTime(t) + '|' + jsonEncode('a\"b')"
                + " + '|' + xmlEncode('<a>') + '|' + htmlEncode('é&') + '|' + urlEncode('a b/c')"
                + " + '|' + base64Encode('é') + '|' + base64Encode('é', 'ISO-8859-1') + '|' + base64UrlEncode('??>')"
                + " + '|' + base64UrlEncode('é', 'ISO-8859-1')";
        // With 'de', the grouping mark is '.' and the decimal mark is ','. A string like 'now'
        // comes back from formatDateTime unchanged. The ISO-8859-1 variants encode 'é' as one
        // byte, giving 6Q==. The URL-safe form writes '-' where standard Base64 writes '+'.
        assertEquals("x|3.14|1.234,5|1.234,5|1970-01-01 00:00|now|Thu, 01 Jan 1970 00:00:00 GMT|a\\\"b"
                + "|&lt;a&gt;|&eacute;&amp;|a+b%2Fc|w6k=|6Q==|Pz8-|6Q==", render(text, context(), vars));
    }

    @Test
    void httpDateTimeIsEnglishWhateverTheDefaultLocale() {
        Locale saved = Locale.getDefault();
        // Under a German default locale, HTTP dates must still use English day and month names.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", render("write httpDateTime(0L)", context(), null));
        } finally {
            // The default locale is restored so other tests are unaffected.
            Locale.setDefault(saved);
        }
    }

    @Test
    void helperFunctionsGiveEmptyForNull() {
        String text = "def n = null; write([trim(n), format(n, '%s'), format(n, '%s', 'en'), format(n, '%s', 'en', null),"
                + " formatDateTime(n, 'yyyy'), formatDateTime(n, 'yyyy', 'UTC'), httpDateTime(n), jsonEncode(n),"
                + " xmlEncode(n), htmlEncode(n), urlEncode(n), base64Encode(n), base64Encode(n, 'UTF-8'),"
                + " base64UrlEncode(n), base64UrlEncode(n, 'UTF-8')].join('|'))";
        // Fifteen helper calls each give "" for null, so the join leaves only the fourteen
        // separators.
        assertEquals("||||||||||||||", render(text, context(), null));
    }
}
