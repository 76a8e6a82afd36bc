/*
 * Resolves the variables a Groovy template reads by walking a fixed chain of sources: variables
 * held by the base binding, then named placeholders, then the context, then the special names
 * _request and _context, and finally application config properties. Placeholders found by name are
 * rendered to a string through a copy of the output context that writes into a local buffer. Any
 * Parameter found along the way is replaced by its value for the current context. The constructors
 * that take an OutputContext use it both for lookups and for placeholder rendering; the
 * Context-only constructors cannot render placeholders and yield null for them.
 */
package com.braberix.groovy;

import com.apimastery.logging.Logger;
import com.apimastery.logging.LoggerFactory;
import com.braberix.config.AppConfig;
import com.braberix.config.SimPropsConfig;
import com.braberix.context.Context;
import com.braberix.context.SimAttribute;
import com.braberix.io.OutputSupplier;
import com.braberix.io.StreamOutputSupplier;
import com.braberix.io.WriterOutputSupplier;
import com.braberix.output.DfltFragmentOutputFactory;
import com.braberix.output.OutputCharset;
import com.braberix.output.OutputContext;
import com.braberix.output.OutputContextWrapper;
import com.braberix.output.Placeholder;
import com.braberix.parms.Parameter;

import groovy.lang.Binding;
import groovy.lang.MissingPropertyException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

public class GroovyTemplateBinding extends Binding {
    private static final Class<?> CLASS = GroovyTemplateBinding.class;
    private static final String CLASS_NAME = CLASS.getName();
    private static final Logger LOGGER = LoggerFactory.getLogger(CLASS);

    private Context mContext = null;
    /**
     * Non-null only when built from an OutputContext; resolvePlaceholder returns null without it.
     */
    private OutputContext mOutputContext = null;

    public GroovyTemplateBinding(Context context) {
        mContext = context;
        mOutputContext = null;
    }

    public GroovyTemplateBinding(OutputContext outputContext) {
        // The output context also serves as the lookup context, so context and config lookups go
        // through it.
        mContext = outputContext;
        mOutputContext = outputContext;
    }

    public GroovyTemplateBinding(Context context, Map<String, Object> variables) {
        super(variables);
        mContext = context;
        mOutputContext = null;
    }

    public GroovyTemplateBinding(OutputContext outputContext, Map<String, Object> variables) {
        super(variables);
        mContext = outputContext;
        mOutputContext = outputContext;
    }

    /**
     * Placeholder references in the Groovy transform.
     */
    private Map<String, Object> mPlaceholders = Collections.emptyMap();

    /**
     * A null argument is ignored and the previous map (empty by default) is kept, so _getVariable
     * never reads a null map.
     */
    public void setPlaceholders(Map<String, Object> placeholders) {
        if (placeholders != null) {
            mPlaceholders = placeholders;
        }
    }

    public Map<String, Object> getPlaceholders() {
        return mPlaceholders;
    }

    @Override
    public Object getVariable(String name) {
        String method = CLASS_NAME + ".getVariable(String name)";
        Object val = _getVariable(name);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(method + ": " + "for name='" + name + "' got value='" + val + "'");
        }
        return val;
    }

    /**
     * Each source is consulted only while val is still null, so the first source to give a
     * non-null value wins and shadows the later ones.
     */
    private Object _getVariable(String name) {
        Object val = null;

        // check super (base) binding first
        if (super.hasVariable(name)) {
            // A variable bound to null, or one whose lookup throws MissingPropertyException,
            // counts as absent, so the later sources are still tried.
            try {
                val = super.getVariable(name);
            }
            catch (MissingPropertyException mpe) {
                val = null;
            }
        }

        // check for placeholders
        if (val == null) {
            val = mPlaceholders.get(name);

            // A placeholder which is referenced in the template script
            if (val != null && val instanceof Placeholder) {
                Placeholder p = (Placeholder) val;
                // resolve the actual value from the placeholder
                return resolvePlaceholder(mOutputContext, p);
            }
        }

        if (val == null) {
            if (mContext != null) val = mContext.get(name);
        }

        if (val == null) {
            // Reached only when nothing earlier matched, so a bound variable or context entry
            // named _request or _context takes precedence over these special meanings.
            if("_request".equals(name)) {
                if (mContext != null) {
                    return mContext.get(SimAttribute.INPUT);
                }
            }
            else if("_context".equals(name)) {
                // Returned even when mContext is null, and skips the config lookup.
                return mContext;
            }
            else {
                if (mContext != null) {
                    AppConfig cfg = mContext.getAppConfig();
                    // Config lookup uses a null default, so an unknown name ends as null rather
                    // than throwing.
                    if (cfg != null) val = SimPropsConfig.getValue(cfg, name, null);
                }
            }
        }

        // IMPORTANT: extract the value from the parameter
        if (val != null && val instanceof Parameter) {
            // Evaluated against mContext on every lookup, so the value reflects the context at
            // render time.
            val = ((Parameter) val).getValue(mContext);
        }

        return val;
    }

    /**
     * Renders the placeholder into an in-memory buffer of the same kind as the real output
     * (characters or bytes) and returns the result as a String.
     */
    private static Object resolvePlaceholder(OutputContext oc, Placeholder p) {
        String method = CLASS_NAME + ".resolvePlaceholder(OutputContext, Placeholder)";

        if (oc == null) return null;
        OutputSupplier out = oc.getOutputSupplier();

        OutputSupplier localOutputSupplier;
        StringWriter sw = null;
        ByteArrayOutputStream baos = null;

        // Should be either (or nothing)
        if (out.getOutput(Writer.class) != null) {
            sw = new StringWriter();
            localOutputSupplier = new WriterOutputSupplier(sw);
        }
        else if (out.getOutput(OutputStream.class) != null) {
            baos = new ByteArrayOutputStream();
            localOutputSupplier = new StreamOutputSupplier(baos);
        }
        else {
            throw new IllegalStateException(method + ": " +
                    "OutputSupplier in the output context isn't a Writer nor OutputStream");
        }

        // wrap the existing output context using local OutputSupplier so output would come back
        // here (as string or bytes) instead of somewhere out (e.g. HTTP response)
        OutputContext localOC = new OutputContextWrapper(oc) {
            public OutputSupplier getOutputSupplier() { return localOutputSupplier; }
        };

        // attempt to resolve the placeholder as much as we can in one pass
        // if there is more than one pass required, it won't be resolved now
        int unresolved = p.resolve(localOC);
        if (unresolved != 0) {
            throw new IllegalStateException(method + ": " +
                    "there are " + unresolved + " unresolved fragments. Single pass didn't resolver all of them!");
        }

        // in case non-streamable fragments in the placeholder, they weren't sent to the real output
        if (!p.isStreamable()) {
            // ...so send above fragments to the appropriate output
            new DfltFragmentOutputFactory().getInstance(localOC).output(p);
        }

        String strResult;
        if (baos != null) {
            // Bytes are decoded with the charset chosen for this local context and placeholder, so
            // the returned text matches what would have been written out.
            Charset charset = OutputCharset.determineCharset(localOC, p);
            strResult = new String(baos.toByteArray(), charset);
        }
        else {
            strResult = sw.toString();
        }

        return strResult;
    }

    /**
     * Property-style access from the script goes through the same lookup chain and debug logging
     * as getVariable.
     */
    public Object getProperty(String property) {
        return getVariable(property);
    }

}
