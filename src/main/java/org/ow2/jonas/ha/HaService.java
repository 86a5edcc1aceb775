package org.ow2.jonas.ha;

import javax.ejb.EntityContext;

/**
 * High Availability service, as the EJB container calls it.
 */
public interface HaService {

    /**
     * Replicate commit or abort of the current request.
     * @param committed true if committed
     */
    void replicateCommit(boolean committed);

    /**
     * Replicate the current request.
     */
    void replicate();

    /**
     * Attach the entity bean to the root request of the current call chain.
     * @param jec the context of the entity bean
     */
    void addEntityBean(EntityContext jec);
}
