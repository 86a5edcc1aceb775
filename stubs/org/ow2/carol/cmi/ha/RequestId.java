package org.ow2.carol.cmi.ha;

/**
 * Stand-in for the replication library's RequestId: names one client request.
 */
public class RequestId {

    /**
     * The name of the request.
     */
    private final String name;

    /**
     * @param name the name of the request
     */
    public RequestId(String name) {
        this.name = name;
    }

    /**
     * @return the name of the request
     */
    public String toString() {
        return name;
    }
}
