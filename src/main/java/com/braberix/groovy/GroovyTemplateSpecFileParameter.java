/*
 * A file parameter whose file spec may contain template markup. The constructor optionally
 * Base64-decodes the spec, parses it, and either keeps it as a literal string (when it has no
 * tokens or a single text token) or compiles it into a Groovy template. getFileSpec returns the
 * literal directly; otherwise it renders the template on each call with a binding that holds the
 * sim object and the given context. Snapshot mode is fixed to false, and its setter only logs.
 */
package com.braberix.groovy;

import com.apimastery.logging.Logger;
import com.apimastery.logging.LoggerFactory;
import com.braberix.common.base64.Base64Utils;
import com.braberix.context.Context;
import com.braberix.io.txt.MultiMarkCharReader;
import com.braberix.output.txt.TextTemplateParser;
import com.braberix.parms.FileParameterBase;
import com.braberix.scripting.ScriptBindingsInitializer;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroovyTemplateSpecFileParameter extends FileParameterBase {
    private static final Class<?> CLASS = GroovyTemplateSpecFileParameter.class;
    private static final String CLASS_NAME = CLASS.getName();
    private static final Logger LOGGER = LoggerFactory.getLogger(CLASS);

    private String mFileSpec = null;
    private GroovyTemplate mGroovyTemplate = null;

    public GroovyTemplateSpecFileParameter(String fileSpecTemplate) {
        this(fileSpecTemplate, false);
    }

    /**
     * A null spec throws. When base64encoded is set, the spec is Base64-decoded as UTF-8 first.
     * Parsing happens here, so template syntax errors surface at construction.
     */
    public GroovyTemplateSpecFileParameter(String fileSpecTemplate, boolean base64encoded) {
        String method = CLASS_NAME + ".TemplatedSpecFileParameter(String fileSpecTemplate, boolean base64encoded)";
        if (fileSpecTemplate == null) {
            throw new IllegalArgumentException(method + ": " +
                    "file spec template argument is null");
        }

        String fileSpecNormalized = fileSpecTemplate;
        if (base64encoded) {
            // Decoding happens before parsing, so the template syntax is checked against the
            // decoded text.
            fileSpecNormalized = Base64Utils.decode(fileSpecNormalized, "UTF-8");
        }

        StringReader sr = new StringReader(fileSpecNormalized);
        MultiMarkCharReader in = new MultiMarkCharReader(sr);
        TextTemplateParser parser = new TextTemplateParser();
        List<TextTemplateParser.Token> tokens = parser.parse(in);

        // Optimization: if it's all plain text, just save the text
        if (tokens == null || tokens.size() == 0 ||
                (tokens.size() == 1 && TextTemplateParser.TokenType.TEXT.equals(
                                tokens.get(0).getType()))) {

            // The whole normalized spec is kept, not just the token value, and no Groovy template
            // is built, so getFileSpec returns it unchanged.
            mFileSpec = fileSpecNormalized;
            mGroovyTemplate = null;
        }
        else {
            GroovyTemplateSnippetGenerator tsg = new GroovyTemplateSnippetGenerator();
            TemplateSnippet snippet = tsg.tokensToTemplateSnippet(tokens);

            mFileSpec = null;
            // Exactly one of mFileSpec and mGroovyTemplate is non-null after construction;
            // getFileSpec relies on this.
            mGroovyTemplate = new GroovyTemplate(snippet.getText());
        }
    }

    public final boolean getIsSnapshot() { return false; }
    /**
     * Does nothing except log at info level; getIsSnapshot keeps returning false.
     */
    public final void setIsSnapshot(boolean snapshot) {
        String method = CLASS_NAME + ".setIsSnapshot(boolean flag)";
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(method + ": " +
                    "calling this method has no effect." +
                    " isSnapshot for this parameter is always false");
        }
    }

    protected String getFileSpec(Context context) {
        String method = CLASS_NAME + ".getFileSpec(Context)";
        // Optimization: no need to run Groovy template transform if already have file spec
        if (mFileSpec != null) {
            return mFileSpec;
        }

        // Initialize the sim object in the template bindings
        Map<String, Object> bindingVars = new HashMap<String, Object>();
        // A new map is filled for each call, so variables from one render never reach the next.
        ScriptBindingsInitializer.initSimObjectInBindings(bindingVars, context);

        // Built with a Context only and no placeholders, so references to placeholder names
        // resolve through the context, the special names and config instead.
        GroovyTemplateBinding binding = new GroovyTemplateBinding(context, bindingVars);
        // Rendered on every call, so the spec follows the current context values.
        String fileSpec = mGroovyTemplate.render(binding);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(method + ": " + "produced fileSpec=" + fileSpec);
        }
        return fileSpec;
    }

}
