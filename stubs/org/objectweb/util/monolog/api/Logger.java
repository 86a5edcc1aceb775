package org.objectweb.util.monolog.api;

/**
 * Stand-in for the monolog logging API's Logger.
 */
public interface Logger {

    /**
     * @param level a BasicLevel
     * @param message the message
     */
    void log(int level, Object message);

    /**
     * @param level a BasicLevel
     * @param message the message
     * @param throwable the cause
     */
    void log(int level, Object message, Throwable throwable);

    /**
     * @param level a BasicLevel
     * @return true if a message at that level is logged
     */
    boolean isLoggable(int level);
}
