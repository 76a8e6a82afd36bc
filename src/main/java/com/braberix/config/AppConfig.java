/*
 * Looks up single properties by name in a Properties object; an unset name gives null, which
 * SimPropsConfig replaces with its default.
 */
package com.braberix.config;

import java.util.Properties;

/**
 * The application's configuration properties.
 */
public class AppConfig {

    private final Properties mProperties;

    public AppConfig(Properties properties) {
        mProperties = properties;
    }

    public String getProperty(String name) {
        return mProperties.getProperty(name);
    }
}
