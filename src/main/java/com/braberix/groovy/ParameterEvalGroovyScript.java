package com.braberix.groovy;

import com.braberix.scripting.Script;

/**
 * A Script implementation that supports using Apache Groovy as the scripting language in
 * parameter value expressions.
 */
public class ParameterEvalGroovyScript extends Script {

    /**
     * Starts with no expression; setExpression must be called before the script is compiled.
     */
    public ParameterEvalGroovyScript() {
        super(new ParameterEvalScriptExecutor());
    }

    public ParameterEvalGroovyScript(String expression) {
        super(new ParameterEvalScriptExecutor());
        // Goes through the overridden setExpression so the raw expression is wrapped in a closure
        // before it is stored.
        setExpression(expression);
    }

    /**
     * A parameter value is evaluated as a Groovy Closure.
     * The Script is bound to the current {@link com.braberix.context.Context} via bound variable "_context".
     * The user-specified parameter value expression becomes the body of the Closure.
     * @param expression The value expression to set.
     */
    @Override
    public void setExpression(String expression) {

        // wrap the expression in a method that returns a closure
        String expressionWrapper = "package com.braberix.templates\n" +
            GroovyFunctions.getAllHelperFunctionsStaticImport() + "\n" +
            "def evalParmValue(){{it->" + expression + "}};";

        // The base class stores the wrapped source, not the user's raw expression.
        super.setExpression(expressionWrapper);
    }
}
