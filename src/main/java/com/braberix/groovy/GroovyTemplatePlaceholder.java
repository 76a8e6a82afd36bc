/*
 * A placeholder whose value comes from evaluating a Groovy template. On each evaluation,
 * doGetValue builds a new binding over the output context and gives it the named placeholders,
 * which are keyed by name when they are set. With streaming off, the rendered string is returned
 * as the value. With streaming on, the template writes into the OutputValue that the context
 * returns for this placeholder, and null is returned.
 */
package com.braberix.groovy;

import com.apimastery.logging.Logger;
import com.apimastery.logging.LoggerFactory;
import com.braberix.common.type.CaseInsensitiveKeyHashMap;
import com.braberix.common.type.Named;
import com.braberix.output.OutputContext;
import com.braberix.output.OutputValue;
import com.braberix.output.Placeholder;
import com.braberix.output.ValueResolvingException;

import java.util.Collections;
import java.util.Map;

public class GroovyTemplatePlaceholder extends Placeholder {

    private static final Class<?> CLASS = GroovyTemplatePlaceholder.class;
    private static final String CLASS_NAME = CLASS.getName();
    private static final Logger LOGGER = LoggerFactory.getLogger(CLASS);

    private GroovyTemplate mGroovyTemplate = null;
    /**
     * Streaming is on by default, so doGetValue returns null unless it is switched off.
     */
    private boolean mUseStreaming = true;

    public GroovyTemplatePlaceholder(String source) {
        mGroovyTemplate = new GroovyTemplate(source);
    }

    public boolean getUseStreaming() {
        return mUseStreaming;
    }

    public void setUseStreaming(boolean useStreaming) {
        mUseStreaming = useStreaming;
    }

    //--------------------------------------------------------------------
    // Handling of other placeholders inside current one

    /**
     * Placeholder references in the Groovy transform
     */
    private Map<String, Object> mPlaceholders = Collections.emptyMap();

    public Map<String, Object> getPlaceholders() {
        return mPlaceholders;
    }

    public void setPlaceholders(Iterable<? extends Named> placeholders) {
        mPlaceholders = toMapByName(placeholders);
    }

    /**
     * A null list gives an empty map; a null or blank name, or a name already present under the
     * map's key matching, throws IllegalArgumentException.
     */
    private static Map<String, Object> toMapByName(Iterable<? extends Named> list) {
        Map<String, Object> ret = new CaseInsensitiveKeyHashMap();
        if (list != null) {
            for(Named item : list) {
                String itemName = item.getName();
                if (itemName != null && itemName.trim().length() > 0) {
                    // A non-null result from put means an earlier item already holds this key, so
                    // the duplicate is rejected rather than silently replacing it.
                    if (ret.put(itemName, item) != null) {
                        throw new IllegalArgumentException(
                                "duplcate case-insensitive placeholder name=" + itemName);
                    }
                }
                else {
                    throw new IllegalArgumentException("empty name; object=" + item);
                }
            }
        }
        return ret;
    }

    protected Object doGetValue(OutputContext oc) throws ValueResolvingException {
        String method = CLASS_NAME + ".doGetValue(OutputContext)";
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(method + ": " + "entering...");
        }

        // A new binding is built for each evaluation, so no variable state carries over between
        // renders.
        GroovyTemplateBinding binding = new GroovyTemplateBinding(oc);
        binding.setPlaceholders(getPlaceholders());

        try {

            if (!getUseStreaming()) {
                return mGroovyTemplate.render(binding);
            }

            // The template writes into the value slot that the context holds for this placeholder;
            // the value is delivered through that slot, not through the return value.
            OutputValue ov = oc.retrieveValue(this);
            mGroovyTemplate.stream(ov, binding);

        } catch (Exception e) {
            // Every failure, including a binding's IllegalStateException from placeholder
            // resolution, is wrapped in a ValueResolvingException.
            String errmsg = method + ": " + e;
            throw new ValueResolvingException(errmsg, e);
        }

        return null;
    }

}
