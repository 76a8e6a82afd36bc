package com.braberix.output;

import com.apimastery.logging.Logger;
import com.apimastery.logging.LoggerFactory;
import com.braberix.common.type.Named;

/**
 * A fragment whose value is worked out against an output context. A name lets other templates
 * refer to it.
 */
public abstract class Placeholder extends Fragment implements Named {
    private static final Class<?> CLASS = Placeholder.class;
    private static final String CLASS_NAME = CLASS.getName();
    private static final Logger LOGGER = LoggerFactory.getLogger(CLASS);

    private String mName = null;

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    protected abstract Object doGetValue(OutputContext oc) throws ValueResolvingException;

    /**
     * A non-null value becomes this placeholder's OutputValue in the context. Returns the number of
     * fragments left unresolved: 0, or 1 when doGetValue failed (logged).
     */
    public int resolve(OutputContext oc) {
        String method = CLASS_NAME + ".resolve(OutputContext)";
        Object value;
        try {
            value = doGetValue(oc);
        } catch (ValueResolvingException e) {
            LOGGER.error(method + ": " + e, e);
            return 1;
        }

        if (value != null) {
            OutputValue ov = oc.retrieveValue(this);
            ov.startAppend();
            if (value instanceof byte[]) {
                ov.append((byte[]) value);
            } else {
                ov.append(value.toString());
            }
            ov.endAppend();
        }
        return 0;
    }

    /**
     * False: the value is kept in the context until a FragmentOutput writes it out.
     */
    public boolean isStreamable() {
        return false;
    }
}
