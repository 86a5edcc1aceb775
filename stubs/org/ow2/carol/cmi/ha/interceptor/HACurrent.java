package org.ow2.carol.cmi.ha.interceptor;

import java.util.Stack;

import org.ow2.carol.cmi.ha.RequestId;

/**
 * Stand-in for the replication library's HACurrent: the requests each thread is serving. In a
 * server the RMI interceptor pushes a request on receipt and pops it on reply.
 */
public final class HACurrent {

    /**
     * The one instance.
     */
    private static final HACurrent CURRENT = new HACurrent();

    /**
     * The requests of each thread, outermost first.
     */
    private final ThreadLocal<Stack<RequestId>> requests = new ThreadLocal<Stack<RequestId>>() {
        protected Stack<RequestId> initialValue() {
            return new Stack<RequestId>();
        }
    };

    /**
     * Only the one instance.
     */
    private HACurrent() {
    }

    /**
     * @return the one instance
     */
    public static HACurrent getHACurrent() {
        return CURRENT;
    }

    /**
     * @return the calling thread's requests, outermost first
     */
    public Stack<RequestId> getRequests() {
        return requests.get();
    }
}
