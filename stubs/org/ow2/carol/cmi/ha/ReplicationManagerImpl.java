package org.ow2.carol.cmi.ha;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the replication library's ReplicationManagerImpl, a cluster replicator: this one
 * keeps the replicated (backup) state in memory and joins no JGroups group.
 */
public class ReplicationManagerImpl implements ReplicationManager {

    /**
     * The settings: timeout, datasource, JGroups configuration and group name.
     */
    private final int timeout;
    private final String datasource;
    private final String jgroupsConf;
    private final String jgroupsGroupname;

    /**
     * The objects each request touched.
     */
    private final Map<RequestId, List<Object>> objects = new LinkedHashMap<RequestId, List<Object>>();

    /**
     * The replicated objects of each request.
     */
    private final Map<RequestId, List<Object>> replicated = new LinkedHashMap<RequestId, List<Object>>();

    /**
     * The replicated outcome of each request: true if committed, false if aborted.
     */
    private final Map<RequestId, Boolean> committed = new LinkedHashMap<RequestId, Boolean>();

    /**
     * @param timeout the timeout
     * @param datasource the datasource
     * @param jgroupsConf the JGroups configuration
     * @param jgroupsGroupname the group to join
     * @throws Exception when there is no group to join
     */
    public ReplicationManagerImpl(int timeout, String datasource, String jgroupsConf, String jgroupsGroupname)
            throws Exception {
        if (jgroupsGroupname == null || jgroupsGroupname.length() == 0) {
            throw new Exception("No JGroups group name: no group to join");
        }
        this.timeout = timeout;
        this.datasource = datasource;
        this.jgroupsConf = jgroupsConf;
        this.jgroupsGroupname = jgroupsGroupname;
    }

    public synchronized void addObject(RequestId reqId, Object obj) {
        if (!objects.containsKey(reqId)) {
            objects.put(reqId, new ArrayList<Object>());
        }
        objects.get(reqId).add(obj);
    }

    public synchronized void replicate(RequestId reqId) {
        List<Object> objs = objects.get(reqId);
        replicated.put(reqId, objs == null ? new ArrayList<Object>() : new ArrayList<Object>(objs));
    }

    public synchronized void replicateCommit(RequestId reqId, boolean committed) {
        this.committed.put(reqId, committed);
    }

    public synchronized void clear() {
        objects.clear();
        replicated.clear();
        committed.clear();
    }

    /**
     * @return the settings and the replicated state
     */
    public synchronized String toString() {
        return "ReplicationManagerImpl[group=" + jgroupsGroupname + ", timeout=" + timeout
                + ", datasource=" + datasource + ", jgroupsConf=" + jgroupsConf
                + ", replicated=" + replicated + ", committed=" + committed + "]";
    }
}
