package com.braberix.context;

import com.braberix.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of one run, plus the application's config (may be null).
 */
public class Context {

    private final AppConfig mAppConfig;
    private final Map<String, Object> mValues = new HashMap<>();

    public Context(AppConfig appConfig) {
        mAppConfig = appConfig;
    }

    public AppConfig getAppConfig() { return mAppConfig; }

    /**
     * The named value, or null when absent.
     */
    public Object get(String name) { return mValues.get(name); }

    public void set(String name, Object value) { mValues.put(name, value); }
}
