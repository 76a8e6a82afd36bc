package com.braberix.scripting;

import java.util.Map;

/**
 * An expression run by a ScriptExecutor. When the executor can compile, the expression is compiled
 * on the first eval after it is set, and the compiled code is reused.
 */
public class Script {

    private final ScriptExecutor mExecutor;
    private String mExpression = null;
    private CompiledScriptCode mCompiledCode = null;

    public Script(ScriptExecutor executor) {
        mExecutor = executor;
    }

    public String getExpression() { return mExpression; }

    public void setExpression(String expression) {
        mExpression = expression;
        mCompiledCode = null;
    }

    public Object eval(Map<String, Object> vars) throws ScriptingException {
        if (!mExecutor.canCompile()) {
            return mExecutor.execute(mExpression, vars);
        }
        CompiledScriptCode code = mCompiledCode;
        if (code == null) {
            code = mExecutor.compile(mExpression);
            mCompiledCode = code;
        }
        return mExecutor.execute(code, vars);
    }
}
