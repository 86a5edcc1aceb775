/*
 * Tests HaServiceImpl through the same manager keys that HaServiceExample uses. It checks the
 * values and callbacks the manager records, the interceptor registration that start and stop make
 * in ConfigurationRepository, and what reaches the replication manager at each depth of the
 * thread's request stack. Each test builds a fresh manager and service. The repository's
 * registrations are static and the request stack belongs to the thread, though, so every test that
 * starts a service also stops it, in a finally block where an assertion could fail midway, and
 * tearDown empties the stack.
 */
package org.ow2.jonas.ha.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Stack;

import org.apache.felix.ipojo.InstanceManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ow2.carol.cmi.ha.RequestId;
import org.ow2.carol.cmi.ha.interceptor.HACurrent;
import org.ow2.carol.util.configuration.ConfigurationException;
import org.ow2.carol.util.configuration.ConfigurationRepository;
import org.ow2.jonas.lib.ejb21.ha.interceptors.jrmp.HAInterceptorInitializer;
import org.ow2.jonas.service.ServiceException;

/**
 * Drives HaServiceImpl as HaServiceExample joins it: its jobs, then the rules and error paths.
 */
public class HaServiceImplTest {

    /**
     * The manager listing every field and method key.
     */
    private InstanceManager manager;

    /**
     * The service under test.
     */
    private HaServiceImpl service;

    /**
     * The calling thread's requests.
     */
    private final Stack<RequestId> requests = HACurrent.getHACurrent().getRequests();

    /**
     * Configures the service with every field and method key listed.
     */
    @Before
    public void setUp() {
        // A fresh manager for each test keeps recorded callbacks and held values from carrying
        // over between tests.
        manager = new InstanceManager(HaServiceExample.FIELDS, HaServiceExample.METHODS);
        service = configure(manager, "ha-group");
    }

    /**
     * Leaves no request on the stack.
     */
    @After
    public void tearDown() {
        // The stack is per thread on the single HACurrent and outlives the test, so without this a
        // request left behind by a failed assertion would sit under the next test's requests.
        requests.clear();
    }

    /**
     * @param im the manager
     * @param group the group name
     * @return a service built with the manager and configured
     */
    private static HaServiceImpl configure(InstanceManager im, String group) {
        // The same settings as the example; a null group makes start fail, as startAndStopErrors
        // checks.
        HaServiceImpl haService = new HaServiceImpl(im);
        haService.setTimeout(30);
        haService.setDatasource("jdbc_ha");
        haService.setJgroupsConf("ha-udp.xml");
        haService.setJgroupsGroupname(group);
        return haService;
    }

    /**
     * Configure, start and stop: values in the manager, callbacks, interceptors registered then removed.
     */
    @Test
    public void configureStartStop() throws Exception {
        // The setters have already handed their values to the manager, before any start, because
        // these fields are listed.
        assertEquals(30, manager.getterCallback("timeout"));
        assertEquals("ha-udp.xml", manager.getterCallback("jgroupsConf"));
        // After start the manager holds the HACurrent singleton under haCurrent, and
        // getComponentInstance returns the manager itself.
        service.start();
        assertSame(HACurrent.getHACurrent(), manager.getterCallback("haCurrent"));
        assertSame(manager, service.getComponentInstance());
        // The repository refuses a duplicate registration, so this call throwing is how the test
        // sees that start registered the jrmp initializer.
        try {
            ConfigurationRepository.addInterceptors("jrmp", HAInterceptorInitializer.class);
            fail("the HA interceptors are not registered for jrmp");
        } catch (ConfigurationException e) {
            // registered by the start
        }
        // One request is pushed, so one bean is attached and replicated at stack depth one before
        // stop.
        requests.push(new RequestId("r"));
        service.addEntityBean(HaServiceExample.entityContext("Account#1"));
        service.replicate();
        service.stop();
        // The replication manager held after stop reports nothing replicated, although a bean was
        // replicated before stop.
        assertTrue(state(), state().contains("replicated={}"));
        // Adding succeeds only if stop unregistered the initializer, and the removal that follows
        // leaves the repository empty for jrmp again.
        ConfigurationRepository.addInterceptors("jrmp", HAInterceptorInitializer.class);
        ConfigurationRepository.removeInterceptors("jrmp", HAInterceptorInitializer.class);
        // Every listed method records its entry and then its exit with the result null, in call
        // order, beginning with the constructor key. getComponentInstance is not listed, and
        // getterCallback reads are not callbacks, so neither leaves a record.
        assertEquals("[entry $initorg_apache_felix_ipojo_InstanceManager, "
                + "exit $initorg_apache_felix_ipojo_InstanceManager null, entry setTimeoutint, exit setTimeoutint null, "
                + "entry setDatasourcejava_lang_String, exit setDatasourcejava_lang_String null, "
                + "entry setJgroupsConfjava_lang_String, exit setJgroupsConfjava_lang_String null, "
                + "entry setJgroupsGroupnamejava_lang_String, exit setJgroupsGroupnamejava_lang_String null, "
                + "entry doStart, exit doStart null, entry addEntityBeanjavax_ejb_EntityContext, "
                + "exit addEntityBeanjavax_ejb_EntityContext null, entry replicate, exit replicate null, "
                + "entry doStop, exit doStop null]", manager.getCallbacks().toString());
    }

    /**
     * Replicate, replicate commit and attach two entity beans on a stack one deep; then on a stack
     * two deep, nothing is replicated or committed and the bean goes to the root request.
     */
    @Test
    public void replicateByStackDepth() throws Exception {
        // The try-finally stops the service even when an assertion fails, so its registration does
        // not leak into later tests.
        service.start();
        try {
            requests.push(new RequestId("root"));
            service.addEntityBean(HaServiceExample.entityContext("Account#1"));
            service.addEntityBean(HaServiceExample.entityContext("Account#2"));
            service.replicate();
            service.replicateCommit(true);
            // At depth one, replicate copies both attached keys under root, and replicateCommit
            // records true for root.
            assertTrue(state(), state().endsWith("replicated={root=[Account#1, Account#2]}, committed={root=true}]"));
            // A nested request on top makes the stack two deep.
            requests.push(new RequestId("nested"));
            service.addEntityBean(HaServiceExample.entityContext("Account#3"));
            service.replicate();
            service.replicateCommit(false);
            // The state is unchanged: at depth two, replicate and replicateCommit(false) reach
            // nothing, and nothing appears under nested.
            assertTrue(state(), state().endsWith("replicated={root=[Account#1, Account#2]}, committed={root=true}]"));
            requests.pop();
            service.replicate();
            // Back at depth one, replicate shows Account#3 under root, so the addEntityBean call
            // at depth two attached the bean to the bottom request of the stack.
            assertTrue(state(), state().contains("replicated={root=[Account#1, Account#2, Account#3]}"));
        } finally {
            service.stop();
        }
    }

    /**
     * A null request on the stack: replicateCommit skips it.
     */
    @Test
    public void replicateCommitSkipsNullRequest() throws Exception {
        service.start();
        try {
            // With a null as the only request, replicateCommit records nothing and does not throw,
            // so committed stays empty.
            requests.push(null);
            service.replicateCommit(true);
            assertTrue(state(), state().endsWith("committed={}]"));
        } finally {
            service.stop();
        }
    }

    /**
     * A manager that lists nothing: the values stay in the fields and no callback fires.
     */
    @Test
    public void managerListingNothing() throws Exception {
        // Null lists register no field and no method. The checks below show that the service then
        // writes no values to the manager and reports no entries or exits, while start and stop
        // still succeed.
        InstanceManager empty = new InstanceManager(null, null);
        HaServiceImpl local = configure(empty, "ha-group");
        local.start();
        local.stop();
        assertNull(empty.getterCallback("jgroupsGroupname"));
        assertNull(empty.getterCallback("replicationMgr"));
        assertTrue(empty.getCallbacks().isEmpty());
    }

    /**
     * Start with no group name, a second start, and a stop with nothing registered.
     */
    @Test
    public void startAndStopErrors() throws Exception {
        // A separate manager lets this test read the failed start's callbacks on their own.
        InstanceManager noGroupManager = new InstanceManager(HaServiceExample.FIELDS, HaServiceExample.METHODS);
        HaServiceImpl noGroup = configure(noGroupManager, null);
        try {
            noGroup.start();
            fail("started with no group name");
        } catch (ServiceException e) {
            // The exit callback of doStart gets the thrown exception as its result. Records have
            // the form "exit key result", so the exception's toString ends the last record.
            assertEquals("Error during HA Service startup", e.getMessage());
            assertEquals("exit doStart " + e,
                    noGroupManager.getCallbacks().get(noGroupManager.getCallbacks().size() - 1));
        }
        // A start that failed registered nothing, so the stop that follows has nothing to
        // unregister and fails.
        assertStopFails(noGroup);
        service.start();
        try {
            // The second start fails at registration, because the repository refuses a duplicate
            // initializer; the first registration stays.
            service.start();
            fail("started twice");
        } catch (ServiceException e) {
            assertEquals("Cannot register the HA interceptors", e.getMessage());
        }
        // This stop removes the first start's registration, so the stop after it has nothing left
        // to remove.
        service.stop();
        assertStopFails(service);
    }

    /**
     * @param haService a service with no interceptors registered
     */
    private static void assertStopFails(HaServiceImpl haService) {
        try {
            haService.stop();
            fail("stopped with no interceptors registered");
        } catch (ServiceException e) {
            assertEquals("Cannot unregister the HA interceptors", e.getMessage());
        }
    }

    /**
     * @return the replication manager's state
     */
    private String state() {
        // String.valueOf gives the text null instead of throwing when the manager holds no
        // replication manager.
        return String.valueOf(manager.getterCallback("replicationMgr"));
    }
}
