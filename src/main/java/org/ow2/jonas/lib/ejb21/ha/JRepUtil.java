/*
 * Holds one replication manager in a static field shared by every caller, and uses it to record an
 * entity bean's primary key as an object touched by a given request. setRepMgr must be called
 * before addEntityBean, which always uses whatever manager was set last.
 */
package org.ow2.jonas.lib.ejb21.ha;

import javax.ejb.EntityContext;

import org.ow2.carol.cmi.ha.ReplicationManager;
import org.ow2.carol.cmi.ha.RequestId;

/**
 * Keeps the replication manager for the EJB container and attaches entity beans to requests.
 */
public final class JRepUtil {

    /**
     * The replication manager.
     */
    private static ReplicationManager repMgr;

    /**
     * No instance.
     */
    private JRepUtil() {
    }

    /**
     * @param repMgr the replication manager to keep
     */
    public static void setRepMgr(ReplicationManager repMgr) {
        // This replaces any manager set before; the field is static, so the last call applies to
        // every caller.
        JRepUtil.repMgr = repMgr;
    }

    /**
     * Attaches the entity bean, by its primary key, to the request.
     * @param jec the context of the entity bean
     * @param reqId the request
     */
    public static void addEntityBean(EntityContext jec, RequestId reqId) {
        // Only the primary key is passed on, not the context, so the manager records the bean's
        // identity under the request.
        repMgr.addObject(reqId, jec.getPrimaryKey());
    }
}
