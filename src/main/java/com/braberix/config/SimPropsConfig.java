package com.braberix.config;

public class SimPropsConfig {

    /**
     * The property's value in the config, or dflt when it is not set.
     */
    public static String getValue(AppConfig cfg, String name, String dflt) {
        String value = cfg.getProperty(name);
        return value != null ? value : dflt;
    }
}
