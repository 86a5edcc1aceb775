/*
 * Base for services whose host calls start and stop. Each of these only delegates to the subclass
 * hook, so a ServiceException from doStart or doStop reaches the host unchanged.
 */
package org.ow2.jonas.lib.service;

import org.ow2.jonas.service.ServiceException;

/**
 * Abstract base of services: the host calls start() and stop(), which run the subclass's
 * doStart() and doStop().
 */
public abstract class AbsServiceImpl {

    /**
     * Start the service.
     * @throws ServiceException service exception
     */
    public void start() throws ServiceException {
        // No started state is kept here, so a second start, or a stop without a start, runs the
        // hook again; any guard is the subclass's job.
        doStart();
    }

    /**
     * Stop the service.
     * @throws ServiceException service exception
     */
    public void stop() throws ServiceException {
        doStop();
    }

    /**
     * Start the service itself.
     * @throws ServiceException service exception
     */
    protected abstract void doStart() throws ServiceException;

    /**
     * Stop the service itself.
     * @throws ServiceException service exception
     */
    protected abstract void doStop() throws ServiceException;
}
