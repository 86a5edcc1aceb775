/*
 * Wraps the java.util.logging logger of the same topic in the monolog Logger interface. Each
 * monolog integer level is turned into one of three java.util.logging levels before the call logs
 * a message or checks whether one would be logged.
 */
package org.ow2.jonas.lib.util;

import java.util.logging.Level;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Gives the loggers of a topic, handing on to java.util.logging.
 */
public final class Log {

    /**
     * No instance.
     */
    private Log() {
    }

    /**
     * @param topic the topic of the logger
     * @return a logger for that topic
     */
    public static Logger getLogger(String topic) {
        // The logger is looked up by name, so a level or handlers set elsewhere on that named
        // logger apply to everything this adapter logs.
        final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(topic);
        return new Logger() {
            public void log(int level, Object message) {
                // String.valueOf turns a null message into the text null instead of throwing.
                logger.log(toLevel(level), String.valueOf(message));
            }

            public void log(int level, Object message, Throwable throwable) {
                logger.log(toLevel(level), String.valueOf(message), throwable);
            }

            public boolean isLoggable(int level) {
                return logger.isLoggable(toLevel(level));
            }
        };
    }

    /**
     * @param level a BasicLevel
     * @return the java.util.logging level: FINE, INFO or SEVERE
     */
    private static Level toLevel(int level) {
        // The comparisons are thresholds, not exact matches: a level at or above ERROR gives
        // SEVERE, one from INFO up to ERROR gives INFO, and anything below INFO, DEBUG included,
        // gives FINE.
        if (level >= BasicLevel.ERROR) {
            return Level.SEVERE;
        }
        return level >= BasicLevel.INFO ? Level.INFO : Level.FINE;
    }
}
