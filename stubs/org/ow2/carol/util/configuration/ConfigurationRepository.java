package org.ow2.carol.util.configuration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the RMI configuration's ConfigurationRepository: the interceptor initializers
 * registered for each protocol.
 */
public final class ConfigurationRepository {

    /**
     * The initializers of each protocol.
     */
    private static final Map<String, Set<Class>> INTERCEPTORS = new HashMap<String, Set<Class>>();

    /**
     * No instance.
     */
    private ConfigurationRepository() {
    }

    /**
     * @param protocol the protocol
     * @param initializer the interceptor initializer to register for it
     * @throws ConfigurationException when it is already registered there
     */
    public static synchronized void addInterceptors(String protocol, Class initializer)
            throws ConfigurationException {
        if (!INTERCEPTORS.containsKey(protocol)) {
            INTERCEPTORS.put(protocol, new HashSet<Class>());
        }
        if (!INTERCEPTORS.get(protocol).add(initializer)) {
            throw new ConfigurationException(initializer.getName() + " is already registered for " + protocol);
        }
    }

    /**
     * @param protocol the protocol
     * @param initializer the interceptor initializer to unregister for it
     * @throws ConfigurationException when it is not registered there
     */
    public static synchronized void removeInterceptors(String protocol, Class initializer)
            throws ConfigurationException {
        Set<Class> initializers = INTERCEPTORS.get(protocol);
        if (initializers == null || !initializers.remove(initializer)) {
            throw new ConfigurationException(initializer.getName() + " is not registered for " + protocol);
        }
    }
}
