/*
 * Builds its superclass from the wrapped context's config and output supplier, but every public
 * method of Context and OutputContext is overridden to forward to the wrapped context. Named
 * values and placeholder values therefore live only in the wrapped context, and a subclass
 * overrides the one method it changes.
 */
package com.braberix.output;

import com.braberix.config.AppConfig;
import com.braberix.io.OutputSupplier;

/**
 * Hands every call on to the wrapped context; subclasses override what they change.
 */
public class OutputContextWrapper extends OutputContext {

    private final OutputContext mWrapped;

    public OutputContextWrapper(OutputContext wrapped) {
        // super needs a config and a supplier, but the maps of this object stay empty because
        // every access is forwarded.
        super(wrapped.getAppConfig(), wrapped.getOutputSupplier());
        mWrapped = wrapped;
    }

    public AppConfig getAppConfig() { return mWrapped.getAppConfig(); }
    public Object get(String name) { return mWrapped.get(name); }
    /**
     * Values set through the wrapper land in the wrapped context and are seen by anyone holding
     * it.
     */
    public void set(String name, Object value) { mWrapped.set(name, value); }
    public OutputSupplier getOutputSupplier() { return mWrapped.getOutputSupplier(); }
    public OutputValue retrieveValue(Placeholder placeholder) { return mWrapped.retrieveValue(placeholder); }
}
