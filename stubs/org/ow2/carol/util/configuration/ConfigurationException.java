package org.ow2.carol.util.configuration;

/**
 * Stand-in for the RMI configuration's ConfigurationException.
 */
public class ConfigurationException extends Exception {

    /**
     * @param message what went wrong
     */
    public ConfigurationException(String message) {
        super(message);
    }
}
