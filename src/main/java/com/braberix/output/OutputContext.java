package com.braberix.output;

import com.braberix.config.AppConfig;
import com.braberix.context.Context;
import com.braberix.io.OutputSupplier;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A context that also holds where the output goes and the value of each placeholder.
 */
public class OutputContext extends Context {

    private final OutputSupplier mOutputSupplier;
    private final Map<Placeholder, OutputValue> mValues = new IdentityHashMap<>();

    public OutputContext(AppConfig appConfig, OutputSupplier outputSupplier) {
        super(appConfig);
        mOutputSupplier = outputSupplier;
    }

    public OutputSupplier getOutputSupplier() { return mOutputSupplier; }

    /**
     * The value kept for the placeholder, made on the first call.
     */
    public OutputValue retrieveValue(Placeholder placeholder) {
        return mValues.computeIfAbsent(placeholder, p -> new OutputValue());
    }
}
