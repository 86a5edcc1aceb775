/*
 * Runs the HA service once from the command line, playing every host's part. It builds a manager
 * with all field and method keys, configures and starts the service, and pushes a request on the
 * thread's HACurrent stack as the RMI interceptor would. It then attaches one entity bean per
 * extra argument, replicates and commits, and pops the request. Last, it prints the replication
 * manager the manager holds and stops the service. The request is pushed before the bean,
 * replicate and commit calls so that all of them find it on this thread's stack.
 */
package org.ow2.jonas.ha.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.EntityContext;

import org.apache.felix.ipojo.InstanceManager;
import org.ow2.carol.cmi.ha.RequestId;
import org.ow2.carol.cmi.ha.interceptor.HACurrent;
import org.ow2.jonas.service.ServiceException;

/**
 * Starts the HA service and replicates one request, doing the hosts' part: the component runtime
 * (InstanceManager, settings, start and stop), the RMI interceptor (the request on HACurrent) and
 * the EJB container (entity beans, replicate, commit).
 * Arguments: timeout datasource jgroupsConf jgroupsGroupname [primaryKey ...]
 */
public final class HaServiceExample {

    /**
     * The fields the manager lists.
     */
    static final Set<String> FIELDS = new HashSet<String>(Arrays.asList("replicationMgr", "haCurrent",
            "timeout", "datasource", "jgroupsConf", "jgroupsGroupname"));

    /**
     * The method keys the manager lists.
     */
    static final Set<String> METHODS = new HashSet<String>(Arrays.asList(
            "$initorg_apache_felix_ipojo_InstanceManager", "setTimeoutint", "setDatasourcejava_lang_String",
            "setJgroupsConfjava_lang_String", "setJgroupsGroupnamejava_lang_String", "doStart", "doStop",
            "replicateCommitboolean", "replicate", "addEntityBeanjavax_ejb_EntityContext"));

    /**
     * No instance.
     */
    private HaServiceExample() {
    }

    /**
     * @param primaryKey the primary key of the bean
     * @return an entity context giving that primary key
     */
    static EntityContext entityContext(final Object primaryKey) {
        // A dynamic proxy plays the container's context: only getPrimaryKey answers, with the
        // given key, and every other method answers null.
        return (EntityContext) Proxy.newProxyInstance(EntityContext.class.getClassLoader(),
                new Class[] {EntityContext.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getPrimaryKey".equals(method.getName()) ? primaryKey : null;
                    }
                });
    }

    /**
     * @param args timeout datasource jgroupsConf jgroupsGroupname [primaryKey ...]
     */
    public static void main(String[] args) {
        // The manager lists every field and method key, so the service's values and calls are held
        // in it and can be read back, as the println below does.
        InstanceManager manager = new InstanceManager(FIELDS, METHODS);
        HaServiceImpl service = new HaServiceImpl(manager);
        service.setTimeout(Integer.parseInt(args[0]));
        service.setDatasource(args[1]);
        service.setJgroupsConf(args[2]);
        // Only the group name may be left out, and then it is null. With fewer than three
        // arguments, the array reads above throw instead.
        service.setJgroupsGroupname(args.length > 3 ? args[3] : null);
        try {
            service.start();
            // Pushing plays the RMI interceptor's part when a call is received. The stack belongs
            // to the calling thread, so the service, called on this same thread, finds this
            // request at its bottom.
            HACurrent.getHACurrent().getRequests().push(new RequestId("request-1"));
            // Arguments from the fifth on are primary keys, one bean each. With none, replicate
            // and commit run on a request that has no objects.
            for (int i = 4; i < args.length; i++) {
                service.addEntityBean(entityContext(args[i]));
            }
            service.replicate();
            service.replicateCommit(true);
            // Popping plays the interceptor's part on reply and leaves the thread's stack as it
            // was before the run.
            HACurrent.getHACurrent().getRequests().pop();
            // The manager holds the replication manager under replicationMgr, and its toString
            // prints the settings and the replicated state.
            System.out.println(manager.getterCallback("replicationMgr"));
            service.stop();
        } catch (ServiceException e) {
            // A failure in any step skips the steps after it, stop included, and ends the process
            // with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }
}
