package org.ow2.carol.cmi.ha;

/**
 * Stand-in for the replication library's ReplicationManager: replicates the state of requests.
 */
public interface ReplicationManager {

    /**
     * @param reqId the request
     * @param obj an object the request touched
     */
    void addObject(RequestId reqId, Object obj);

    /**
     * Replicates the objects of the request.
     * @param reqId the request
     */
    void replicate(RequestId reqId);

    /**
     * Replicates the commit or abort of the request.
     * @param reqId the request
     * @param committed true if committed
     */
    void replicateCommit(RequestId reqId, boolean committed);

    /**
     * Drops all state.
     */
    void clear();
}
