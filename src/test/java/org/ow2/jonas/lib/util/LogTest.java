/*
 * Checks Log's level mapping end to end by adding a recording handler to the java.util.logging
 * logger of the same topic, which Log.getLogger also looks up by name.
 */
package org.ow2.jonas.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * The levels Log hands on to java.util.logging.
 */
public class LogTest {

    /**
     * DEBUG, INFO and ERROR go to FINE, INFO and SEVERE of the topic's logger.
     */
    @Test
    public void levelsMapToJavaUtilLogging() {
        java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("test.topic");
        // At INFO, DEBUG maps to FINE and is not loggable, while INFO passes.
        julLogger.setLevel(Level.INFO);
        final List<Level> levels = new ArrayList<Level>();
        // The handler records the level of each published record. It is added to the named logger
        // that Log wraps, and the local variable keeps that logger instance alive.
        julLogger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                levels.add(record.getLevel());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        Logger logger = Log.getLogger("test.topic");
        assertFalse(logger.isLoggable(BasicLevel.DEBUG));
        assertTrue(logger.isLoggable(BasicLevel.INFO));
        // ALL lets FINE through as well, so all three calls publish a record.
        julLogger.setLevel(Level.ALL);
        logger.log(BasicLevel.DEBUG, "debug");
        logger.log(BasicLevel.INFO, "info");
        logger.log(BasicLevel.ERROR, "error", new Exception());
        // One record for each call, in call order, with DEBUG, INFO and ERROR mapped to FINE, INFO
        // and SEVERE.
        assertEquals("[FINE, INFO, SEVERE]", levels.toString());
    }
}
