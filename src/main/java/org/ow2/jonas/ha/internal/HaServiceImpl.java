/*
 * Runs a replication service: on start it builds a ReplicationManager from the timeout, datasource
 * and JGroups settings, hands it to JRepUtil, and registers HA interceptors for the jrmp protocol.
 * On stop it removes those interceptors and clears the manager. Each field read or write goes
 * through a getter/setter pair that uses the plain field unless the InstanceManager lists that
 * field as registered, in which case the value is kept by the InstanceManager. Each public method
 * reports entry and exit to the InstanceManager when its signature key is in the registered-method
 * set, and setComponentManager, called first by the constructor, fixes all of these flags. The
 * replication calls read the request stack from HACurrent: commit and replicate act only when the
 * stack holds exactly one request, while entity beans attach to the bottom element.
 */
package org.ow2.jonas.ha.internal;

import java.util.Set;
import java.util.Stack;

import javax.ejb.EntityContext;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.carol.cmi.ha.ReplicationManager;
import org.ow2.carol.cmi.ha.ReplicationManagerImpl;
import org.ow2.carol.cmi.ha.RequestId;
import org.ow2.carol.cmi.ha.interceptor.HACurrent;
import org.ow2.carol.util.configuration.ConfigurationException;
import org.ow2.carol.util.configuration.ConfigurationRepository;
import org.ow2.jonas.ha.HaService;
import org.ow2.jonas.lib.ejb21.ha.JRepUtil;
import org.ow2.jonas.lib.ejb21.ha.interceptors.jrmp.HAInterceptorInitializer;
import org.ow2.jonas.lib.service.AbsServiceImpl;
import org.ow2.jonas.lib.util.Log;
import org.ow2.jonas.service.ServiceException;

/**
 * High Availability service
 *
 */
public class HaServiceImpl extends AbsServiceImpl implements HaService, Pojo {

    /**
     * The logger.
     */
    private static final Logger logger = Log.getLogger("org.ow2.carol.cmi.ha");
    /**
     * Logger Field
     */
    
    private boolean loggerInjected;
    /**
     * ReplicationManager Field
     */
    
    private boolean replicationMgrInjected;
    
    /**
     * Plain storage, used only while replicationMgrInjected is false; otherwise the
     * InstanceManager holds the live value and this field is neither read nor written by the
     * accessors.
     */
    private ReplicationManager replicationMgr;
    /**
     * HACurrent Field
     */
    
    private boolean haCurrentInjected;
    
    private HACurrent haCurrent;
    /**
     * Timeout Field
     */
    
    private boolean timeoutInjected;
    
    /**
     * Stays 0 until setTimeout runs, and that 0 is what ReplicationManagerImpl receives if doStart
     * is called first.
     */
    private int timeout;
    /**
     * Datasource Field
     */
    
    private boolean datasourceInjected;
    
    /**
     * Null until setDatasource runs; passed unchanged to ReplicationManagerImpl in doStart.
     */
    private String datasource;
    /**
     * JgroupsConf Field
     */
    
    private boolean jgroupsConfInjected;
    
    private String jgroupsConf;
    /**
     * JgroupsGroupname Field
     */
    
    private boolean jgroupsGroupnameInjected;
    
    private String jgroupsGroupname;
    /**
     * InstanceManager Field
     */
    private InstanceManager instanceManager;
    /**
     * ReplicationManager Getter using InstanceManager
     * @return the replicationMgr
     */
    private ReplicationManager getReplicationMgrValue() {
	// The flag is set only in setComponentManager. When it is true, the value comes from
	// getterCallback keyed by the field name, which must match the name checked there.
	if (!replicationMgrInjected) {
	    return replicationMgr;
	}
	return (ReplicationManager) instanceManager.getterCallback("replicationMgr");
    }
    /**
     * ReplicationManager Setter using InstanceManager
     * @param replicationMgr the replicationMgr to set
     */
    private void setReplicationMgrValue(ReplicationManager replicationMgr) {
	if (!replicationMgrInjected) {
	    this.replicationMgr = replicationMgr;
	    return;
	}
	instanceManager.setterCallback("replicationMgr", replicationMgr);
    }
    /**
     * HACurrent Getter using InstanceManager
     * @return the haCurrent
     */
    private HACurrent getHaCurrentValue() {
	if (!haCurrentInjected) {
	    return haCurrent;
	}
	return (HACurrent) instanceManager.getterCallback("haCurrent");
    }
    /**
     * HACurrent Setter using InstanceManager
     * @param haCurrent the haCurrent to set
     */
    private void setHaCurrentValue(HACurrent haCurrent) {
	if (!haCurrentInjected) {
	    this.haCurrent = haCurrent;
	    return;
	}
	instanceManager.setterCallback("haCurrent", haCurrent);
    }
    /**
     * Timeout Getter using InstanceManager
     * @return the timeout
     */
    private int getTimeoutValue() {
	if (!timeoutInjected) {
	    return timeout;
	}
	// getterCallback returns an Object, so the result is cast to Integer and unboxed; the
	// InstanceManager must return a non-null Integer or unboxing throws a NullPointerException.
	return (Integer) instanceManager.getterCallback("timeout");
    }
    /**
     * Timeout Setter using InstanceManager
     * @param timeout the timeout to set
     */
    private void setTimeoutValue(int timeout) {
	if (!timeoutInjected) {
	    this.timeout = timeout;
	    return;
	}
	// The int is boxed because setterCallback takes an object value.
	instanceManager.setterCallback("timeout", new Integer(timeout));
    }
    /**
     * Datasource Getter using InstanceManager
     * @return the datasource
     */
    private String getDatasourceValue() {
	if (!datasourceInjected) {
	    return datasource;
	}
	return (String) instanceManager.getterCallback("datasource");
    }
    /**
     * Datasource Setter using InstanceManager
     * @param datasource the datasource to set
     */
    private void setDatasourceValue(String datasource) {
	if (!datasourceInjected) {
	    this.datasource = datasource;
	    return;
	}
	instanceManager.setterCallback("datasource", datasource);
    }
    /**
     * JgroupsConf Getter using InstanceManager
     * @return the jgroupsConf
     */
    private String getJgroupsConfValue() {
	if (!jgroupsConfInjected) {
	    return jgroupsConf;
	}
	return (String) instanceManager.getterCallback("jgroupsConf");
    }
    /**
     * JgroupsConf Setter using InstanceManager
     * @param jgroupsConf the jgroupsConf to set
     */
    private void setJgroupsConfValue(String jgroupsConf) {
	if (!jgroupsConfInjected) {
	    this.jgroupsConf = jgroupsConf;
	    return;
	}
	instanceManager.setterCallback("jgroupsConf", jgroupsConf);
    }
    /**
     * JgroupsGroupname Getter using InstanceManager
     * @return the jgroupsGroupname
     */
    private String getJgroupsGroupnameValue() {
	if (!jgroupsGroupnameInjected) {
	    return jgroupsGroupname;
	}
	return (String) instanceManager.getterCallback("jgroupsGroupname");
    }
    /**
     * JgroupsGroupname Setter using InstanceManager
     * @param jgroupsGroupname the jgroupsGroupname to set
     */
    private void setJgroupsGroupnameValue(String jgroupsGroupname) {
	if (!jgroupsGroupnameInjected) {
	    this.jgroupsGroupname = jgroupsGroupname;
	    return;
	}
	instanceManager.setterCallback("jgroupsGroupname", jgroupsGroupname);
    }
    /**
     * Constructor using InstanceManager
     * @param manager the InstanceManager
     */
    public HaServiceImpl(InstanceManager manager) {
	// Must come first: it assigns instanceManager and every flag, and the checks below read
	// initCallbackRegistered.
	setComponentManager(manager);
	// Entry and exit are reported back to back with nothing between them; the key names this
	// constructor by its InstanceManager parameter type.
	if (initCallbackRegistered) {
	    instanceManager.entryCallback(
	            "$initorg_apache_felix_ipojo_InstanceManager");
	}
	if (initCallbackRegistered) {
	    instanceManager.exitCallback(
	            "$initorg_apache_felix_ipojo_InstanceManager",
	            null);
	}
    }
    /**
     * Timeout Setter
     * 
     * @param timeout the timeout to set
     */
    public void setTimeout(int timeout) {
	// The key is the method name followed by its parameter type, "setTimeoutint". When it is not
	// registered, the value is stored with no callbacks at all.
	if (setTimeoutRegistered) {
	    instanceManager.entryCallback("setTimeoutint");
	}
	setTimeoutValue(timeout);
	if (setTimeoutRegistered) {
	    instanceManager.exitCallback("setTimeoutint", null);
	}
    }

    
    /**
     * Datasource Setter
     * 
     * @param datasource the datasource to set
     */
    public void setDatasource(String datasource) {
	if (setDatasourceRegistered) {
	    instanceManager.entryCallback("setDatasourcejava_lang_String");
	}
	setDatasourceValue(datasource);
	if (setDatasourceRegistered) {
	    instanceManager.exitCallback("setDatasourcejava_lang_String", null);
	}
    }

    
    /**
     * JGroups configuration
     * 
     * @param jgroupsConf the JGroups configuration
     */
    public void setJgroupsConf(String jgroupsConf) {
    	if (setJgroupsConfRegistered) {
    	    instanceManager.entryCallback(
    	            "setJgroupsConfjava_lang_String");
    	}
    	setJgroupsConfValue(jgroupsConf);
    	if (setJgroupsConfRegistered) {
    	    instanceManager.exitCallback(
    	            "setJgroupsConfjava_lang_String",
    	            null);
    	}
    }
    
    /**
     * JGroups group name
     * 
     * @param jgroupsGroupname Group name used in JGroups
     */
    public void setJgroupsGroupname(String jgroupsGroupname) {
    	if (setJgroupsGroupnameRegistered) {
    	    instanceManager.entryCallback(
    	            "setJgroupsGroupnamejava_lang_String");
    	}
    	setJgroupsGroupnameValue(jgroupsGroupname);
    	if (setJgroupsGroupnameRegistered) {
    	    instanceManager.exitCallback(
    	            "setJgroupsGroupnamejava_lang_String",
    	            null);
    	}
    }
    
    /**
     * doStart
     * @throws ServiceException service exception 
     */
    public void doStart() throws ServiceException {
	// Order matters: create the manager, fetch HACurrent, give the manager to JRepUtil, then
	// register interceptors. Each failure point reports the exception through exitCallback before
	// throwing it.
	if (doStartRegistered) {
	    instanceManager.entryCallback("doStart");
	}
        logger.log(BasicLevel.INFO, "Starting replication service...");
        // Create the replication manager
        try {
            // All four settings are read at this moment, so setter calls made after a successful
            // start do not reach the manager already built. Any exception from the constructor,
            // checked or not, is wrapped in a ServiceException.
            setReplicationMgrValue(
                new ReplicationManagerImpl(
                                           getTimeoutValue(),
                                           getDatasourceValue(),
                                           getJgroupsConfValue(),
                                           getJgroupsGroupnameValue()));
        } catch (Exception e) {
            logger.log(BasicLevel.ERROR, "Error during HA Service startup", e);
            ServiceException serviceException = new ServiceException("Error during HA Service startup", e);
            // Passing the exception lets the InstanceManager see a failed exit. At this point
            // haCurrent and JRepUtil have not been touched.
            if (doStartRegistered) {
        	    instanceManager.exitCallback("doStart",
        	            serviceException);
            }
            throw serviceException;
        }
        // Taken only after the manager was created, so a failed start leaves haCurrent unchanged.
        setHaCurrentValue(HACurrent.getHACurrent());
        if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "replicationMgr=" + getReplicationMgrValue());
            logger.log(BasicLevel.DEBUG, "haCurrent=" + getHaCurrentValue());
        }
        // The manager is read back through the getter, not kept from its creation, so JRepUtil gets
        // whatever the field storage now holds. This is done before the interceptors are
        // registered.
        JRepUtil.setRepMgr(getReplicationMgrValue());
        // Register the HA interceptors
        try {
            // Registration comes last; if it fails, JRepUtil already holds the new manager and
            // haCurrent is already set when the ServiceException is thrown.
            ConfigurationRepository.addInterceptors(
                                                    "jrmp",
                                                    HAInterceptorInitializer.class);
        } catch (ConfigurationException e) {
            logger.log(BasicLevel.ERROR, "Cannot register the HA interceptors", e);
            ServiceException serviceException = new ServiceException("Cannot register the HA interceptors", e);
            if (doStartRegistered) {
        	    instanceManager.exitCallback("doStart",
        	            serviceException);
            }
            throw serviceException;
        }
        logger.log(BasicLevel.INFO, "Replication service started");
	if (doStartRegistered) {
	    instanceManager.exitCallback("doStart", null);
	}
    }

    /**
     * doStop
     * @throws ServiceException service exception
     */
    public void doStop() throws ServiceException {
	// Reverses doStart: the interceptors are removed before the manager is cleared, and if removal
	// fails the method throws before clear is reached.
	if (doStopRegistered) {
	    instanceManager.entryCallback("doStop");
	}
        // Remove interceptors
        try {
            ConfigurationRepository.removeInterceptors(
                                                       "jrmp",
                                                       HAInterceptorInitializer.class);
        } catch (ConfigurationException e) {
            logger.log(BasicLevel.ERROR, "Cannot unregister the HA interceptors", e);
            ServiceException serviceException = new ServiceException("Cannot unregister the HA interceptors", e);
            if (doStopRegistered) {
        	    instanceManager.exitCallback("doStop",
        	            serviceException);
            }
            throw serviceException;
        }
        // Clear the replication manager
        getReplicationMgrValue().clear();
        // Reached only after the interceptors were removed and the manager was cleared without an
        // exception.
        logger.log(BasicLevel.INFO, "Replication service stopped");
	if (doStopRegistered) {
	    instanceManager.exitCallback("doStop", null);
	}
    }

    /**
     * Replicate commit or abort
     * @param committed true if committed
     */
    public void replicateCommit(boolean committed) {
	// Commit or abort is replicated only for the outermost request, and errors are logged rather
	// than thrown to the caller.
	if (replicateCommitRegistered) {
	    instanceManager.entryCallback("replicateCommitboolean");
	}
        // Only the outside transaction should be tracked
        Stack<RequestId> requests = getHaCurrentValue().getRequests();
        // A size of exactly 1 means there is no nesting. For example, a stack [r1] replicates r1
        // with the given flag, while [r1, r2], an empty stack or a null stack does nothing.
        if (requests != null && requests.size() == 1) {
            RequestId reqId = requests.peek();
            try {
                // A null request id on the stack is skipped silently.
                if (reqId != null) {
                    getReplicationMgrValue().replicateCommit(reqId, committed);
                }
            } catch (Exception e) {
                logger.log(BasicLevel.ERROR, "Unable to replicate commit/abort", e);
            }
        }
	if (replicateCommitRegistered) {
	    instanceManager.exitCallback("replicateCommitboolean", null);
	}
    }

    /**
     * Replicate the current request
     */
    public void replicate() {
	if (replicateRegistered) {
	    instanceManager.entryCallback("replicate");
	}
        // Only the outside transaction should be tracked
        Stack<RequestId> requests = getHaCurrentValue().getRequests();
        if (requests != null && requests.size() == 1) {
            // With exactly one element, peek returns that same element, the root request.
            RequestId reqId = requests.peek();
            try {
                // Failures from the manager are only logged, so callers never see a replication
                // error.
                getReplicationMgrValue().replicate(reqId);
            } catch (Exception e) {
                logger.log(BasicLevel.ERROR, "Unable to replicate", e);
            }
        }
	if (replicateRegistered) {
	    instanceManager.exitCallback("replicate", null);
	}
    }

    /**
     * Links the entity context to the first request pushed, whatever the nesting depth. For
     * example, with the stack [r1, r2, r3] the bean is attached to r1.
     */
    public void addEntityBean(EntityContext jec) {
	if (addEntityBeanRegistered) {
	    instanceManager.entryCallback(
	            "addEntityBeanjavax_ejb_EntityContext");
	}
        // Attach the bean to the root request
        Stack<RequestId> requests = getHaCurrentValue().getRequests();
        // A null or empty stack means there is no current request, so the bean is not attached.
        if (requests != null && !requests.isEmpty()) {
            RequestId rootId = requests.firstElement();
            JRepUtil.addEntityBean(jec, rootId);
        }
	if (addEntityBeanRegistered) {
	    instanceManager.exitCallback(
	            "addEntityBeanjavax_ejb_EntityContext",
	            null);
	}
    }
    /**
     * Method interception registered or not
     */
    private boolean initCallbackRegistered;
    /**
     * Each flag is true only when its key appears in the registered-method set; the flags are
     * checked on every call but are set just once.
     */
    private boolean setTimeoutRegistered;
    private boolean setDatasourceRegistered;
    private boolean setJgroupsConfRegistered;
    private boolean setJgroupsGroupnameRegistered;
    private boolean doStartRegistered;
    private boolean doStopRegistered;
    private boolean replicateCommitRegistered;
    private boolean replicateRegistered;
    private boolean addEntityBeanRegistered;
    /**
     * Reads the registered field and method sets once. Names that are absent, or a null set, leave
     * the matching flags at their default of false, which makes the accessors use the plain fields
     * and the methods skip their callbacks.
     */
    private void setComponentManager(InstanceManager manager) {
	instanceManager = manager;
	// The keys here are plain field names, the same strings passed to getterCallback and
	// setterCallback.
	Set registredFields = instanceManager.getRegistredFields();
	if (registredFields != null) {
	    if (registredFields.contains("replicationMgr")) {
		replicationMgrInjected = true;
	    }
	    if (registredFields.contains("datasource")) {
		datasourceInjected = true;
	    }
	    if (registredFields.contains("timeout")) {
		timeoutInjected = true;
	    }
	    if (registredFields.contains("haCurrent")) {
		haCurrentInjected = true;
	    }
	    if (registredFields.contains("jgroupsConf")) {
		jgroupsConfInjected = true;
	    }
	    if (registredFields.contains("jgroupsGroupname")) {
		jgroupsGroupnameInjected = true;
	    }
	    // loggerInjected is set from this set but is not read anywhere else in this class.
	    if (registredFields.contains("logger")) {
		loggerInjected = true;
	    }
	}
	// Method keys are the method name followed by its parameter types, with dots turned into
	// underscores, for example "setDatasourcejava_lang_String"; a method with no parameters is
	// keyed by its name alone.
	Set registredMethods = instanceManager.getRegistredMethods();
	if (registredMethods != null) {
	    if (registredMethods.contains("$initorg_apache_felix_ipojo_InstanceManager")) {
		initCallbackRegistered = true;
	    }
	    if (registredMethods.contains("setTimeoutint")) {
		setTimeoutRegistered = true;
	    }
	    if (registredMethods.contains("setDatasourcejava_lang_String")) {
		setDatasourceRegistered = true;
	    }
	    if (registredMethods.contains("setJgroupsConfjava_lang_String")) {
		setJgroupsConfRegistered = true;
	    }
	    if (registredMethods.contains("setJgroupsGroupnamejava_lang_String")) {
		setJgroupsGroupnameRegistered = true;
	    }
	    if (registredMethods.contains("doStart")) {
		doStartRegistered = true;
	    }
	    if (registredMethods.contains("doStop")) {
		doStopRegistered = true;
	    }
	    if (registredMethods.contains("replicateCommitboolean")) {
		replicateCommitRegistered = true;
	    }
	    if (registredMethods.contains("replicate")) {
		replicateRegistered = true;
	    }
	    if (registredMethods.contains("addEntityBeanjavax_ejb_EntityContext")) {
		addEntityBeanRegistered = true;
	    }
	}
    }
    /**
     * Returns the InstanceManager received by the constructor, typed as its ComponentInstance.
     */
    public ComponentInstance getComponentInstance() {
        return instanceManager;
    }
}
