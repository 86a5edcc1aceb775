/*
 * A checked exception that carries a message and the underlying cause, for a service that fails to
 * start or stop.
 */
package org.ow2.jonas.service;

/**
 * Thrown when a service cannot start or stop.
 */
public class ServiceException extends Exception {

    /**
     * @param message what went wrong
     * @param cause the cause
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
