/*
 * Wraps script text in generated Groovy source whose method returns a one-argument closure, and
 * pairs it with an executor that compiles that source into the closure.
 */
package com.braberix.groovy;

import com.braberix.scripting.Script;

public class GroovyClosureScript extends Script {

    public GroovyClosureScript() {
        super(new GroovyClosureScriptExecutor());
    }

    public GroovyClosureScript(String scriptText) {
        super(new GroovyClosureScriptExecutor());
        // Goes through the overriding setExpression, so the text gets wrapped.
        this.setExpression(scriptText);
    }

    @Override
    public void setExpression(String expression) {
        // Wrap the input expression in a groovy closure and function definition
        StringBuilder sb = new StringBuilder(1024);
        sb.append("package ").append("com.braberix.templates").append("\n");
        sb.append(GroovyFunctions.getAllHelperFunctionsStaticImport()).append("\n");
        // The executor invokes the method by this name to obtain the closure.
        sb.append("def ").append(GroovyClosureScriptExecutor.EVAL_CLOSURE_METHOD_NAME).append("(){");
        sb.append("{it->").append("\n");
        sb.append(expression).append("\n");
        sb.append("}};");
        super.setExpression(sb.toString());
    }
}
