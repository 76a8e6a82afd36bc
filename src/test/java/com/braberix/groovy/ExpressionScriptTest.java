/*
 * Tests ParameterEvalGroovyScript and GroovyClosureScript by evaluating Groovy expressions against
 * a variable map and a Context. The checks cover which source a name is read from, how getter
 * values are evaluated, recompiling after the expression changes, and how errors surface.
 */
package com.braberix.groovy;

import com.braberix.config.AppConfig;
import com.braberix.context.Context;
import com.braberix.context.SimAttribute;
import com.braberix.context.ValueGetter;
import com.braberix.scripting.ScriptingException;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class ExpressionScriptTest {

    /**
     * Always puts the context under "_context", then adds the rest, which must alternate name and
     * value.
     */
    private static Map<String, Object> vars(Context context, Object... pairs) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("_context", context);
        for (int i = 0; i < pairs.length; i += 2) vars.put((String) pairs[i], pairs[i + 1]);
        return vars;
    }

    @Test
    void parameterEvalScriptEvaluatesAgainstVarsAndContext() throws ScriptingException {
        Context context = new Context(null);
        context.set("b", 2);
        // a is 1 from the variable map and b is 2 from the context, giving 3.
        assertEquals(3, new ParameterEvalGroovyScript("a + b").eval(vars(context, "a", 1)));
    }

    @Test
    void parameterEvalScriptLookupAndErrors() throws ScriptingException {
        Context context = new Context(null);
        context.set("a", "ctx");
        context.set("b", "ctx");
        AtomicInteger reads = new AtomicInteger();
        // The getter counts its reads, so two references to g give "1:ctx" then "2:ctx": it runs
        // once per reference, not once per script.
        context.set("g", (ValueGetter) ctx -> reads.incrementAndGet() + ":" + ctx.get("b"));
        ParameterEvalGroovyScript script = new ParameterEvalGroovyScript("[a, b, g, g, _context.get('a'), trim(' x ')]");
        // The expected list shows that the variable map wins over the context ("var" for a), that
        // the context fills the rest ("ctx" for b), and that _context.get reads the context
        // directly.
        assertEquals(List.of("var", "ctx", "1:ctx", "2:ctx", "ctx", "x"), script.eval(vars(context, "a", "var")));

        // Changing the expression must discard the old compiled code: a * 2 with a as "var"
        // repeats the string.
        script.setExpression("a * 2");
        assertEquals("varvar", script.eval(vars(context, "a", "var")));

        // An incomplete expression must surface as a ScriptingException.
        assertThrows(ScriptingException.class, () -> new ParameterEvalGroovyScript("a +").eval(vars(context)));
    }

    @Test
    void closureScriptResolvesThroughTheTemplateBinding() throws ScriptingException {
        Properties props = new Properties();
        props.setProperty("port", "8080");
        Context context = new Context(new AppConfig(props));
        context.set("name", "bob");
        // name comes from the context and port from the AppConfig, so the result is "BOB 8080".
        assertEquals("BOB 8080", new GroovyClosureScript("name.toUpperCase() + ' ' + port").eval(vars(context)));
    }

    @Test
    void closureScriptLookupAndErrors() throws ScriptingException {
        Properties props = new Properties();
        props.setProperty("a", "cfg");
        props.setProperty("b", "cfg");
        props.setProperty("c", "cfg");
        Context context = new Context(new AppConfig(props));
        context.set("a", "ctx");
        context.set("b", "ctx");
        context.set(SimAttribute.INPUT, "request");
        context.set(SimAttribute.SIM, "sim");
        GroovyClosureScript script = new GroovyClosureScript("[a, b, c, _request, _sim, _context.is(ctx), missing].join(',')");
        // Expected: a variable beats the context, which beats the config (a, b, c); _request and
        // _sim come from the simulator attributes; _context is the same object as ctx; an unknown
        // name gives null instead of failing.
        assertEquals("var,ctx,cfg,request,sim,true,null", script.eval(vars(context, "a", "var", "ctx", context)));

        // Plain variables work without any "_context" entry.
        assertEquals("ab", new GroovyClosureScript("x + y").eval(new HashMap<>(Map.of("x", "a", "y", "b"))));
        assertThrows(ScriptingException.class, () -> new GroovyClosureScript("x +").eval(vars(context)));
        GroovyClosureScriptExecutor executor = new GroovyClosureScriptExecutor();
        // This executor runs only compiled code: executing text and loadScript are both
        // unsupported.
        assertThrows(UnsupportedOperationException.class, () -> executor.execute("1", vars(context)));
        assertThrows(UnsupportedOperationException.class, () -> executor.loadScript("1"));
    }
}
