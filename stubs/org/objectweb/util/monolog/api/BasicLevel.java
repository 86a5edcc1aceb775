package org.objectweb.util.monolog.api;

/**
 * Stand-in for the monolog logging API's BasicLevel: the levels, lowest first.
 */
public final class BasicLevel {

    /**
     * Debugging detail.
     */
    public static final int DEBUG = 10;

    /**
     * Information.
     */
    public static final int INFO = 20;

    /**
     * Error.
     */
    public static final int ERROR = 30;

    /**
     * No instance.
     */
    private BasicLevel() {
    }
}
