package org.ow2.jonas.lib.ejb21.ha.interceptors.jrmp;

/**
 * Initializer of the HA interceptors, registered in the RMI configuration for the protocol "jrmp".
 */
public class HAInterceptorInitializer {
}
