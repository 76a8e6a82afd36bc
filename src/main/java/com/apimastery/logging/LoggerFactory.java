package com.apimastery.logging;

public class LoggerFactory {

    /**
     * A logger named after the class.
     */
    public static Logger getLogger(Class<?> cls) {
        return new Logger(java.util.logging.Logger.getLogger(cls.getName()));
    }
}
