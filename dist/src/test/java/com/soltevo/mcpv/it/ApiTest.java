/*
 * Exercises the plug-in's API jobs over HTTP. start brings up VCenterStandIn and ControllerStandin
 * from the property files under DATA. client starts McpvServer on a temp install folder and logs
 * in a WebClient. The tests share static state: the server, the sites, the host assignments, the
 * controllers and the admin client. Because of this each test relies on the changes made before
 * it. For example, t04 renames the sites whose hosts t03 assigned, t07 uses the controllers from
 * t05, and t11 restarts the server to check what t03 to t10 left behind.
 */
package com.soltevo.mcpv.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.mcpv.data.CfStatus.CfState;
import com.soltevo.mcpv.data.InventoryHost;
import com.soltevo.mcpv.data.InventoryItem;
import com.soltevo.mcpv.data.InventoryItemResult;
import com.soltevo.mcpv.data.MigrateStatus;
import com.soltevo.mcpv.data.SiteHostAssignmentResult;
import com.soltevo.mcpv.exception.McpvApiException;
import com.soltevo.mcpv.standin.controller.ControllerStandin;
import com.soltevo.mcpv.standin.vcenter.VCenterStandIn;
import com.soltevo.mcpv.standin.webclient.WebClient;
import com.vmware.vim25.ClusterConfigSpec;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The API jobs end to end: the install folder's WAR called as the Web Client calls it, through the
 * Web Client stand-in, against the vCenter and storage controller stand-ins. Each job builds on the
 * ones before it, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApiTest {
    /**
     * The data folder is resolved from the basedir system property, or from ../.. when that
     * property is unset.
     */
    private static final File DATA = new File(System.getProperty("basedir", "../.."), "../stubs/standins/data");
    /**
     * The cluster's managed-object reference written as type:value; t09 builds the same reference
     * by hand.
     */
    private static final String CLUSTER = "ClusterComputeResource:domain-c7";

    private static File installDir;
    private static VCenterStandIn vCenter;
    private static ControllerStandin controllers;
    private static String sdk;
    private static WebClient admin;

    @BeforeClass
    public static void start() throws Exception {
        installDir = Files.createTempDirectory("mcpv-api").toFile();
        FileWriter props = new FileWriter(new File(installDir, "mcpv.properties"));
        // A poll interval of 50 replaces the default of 3000 that RulesTest checks, which shortens
        // the waits of the jobs that poll controllers.
        props.write("MONITOR_DEFAULT_POLL_INTERVAL=50\n");
        props.close();
        vCenter = VCenterStandIn.start(new File(DATA, "vcenter.properties"), "127.0.0.3", 0, 0, null);
        sdk = "http://127.0.0.3:" + vCenter.getHttpPort() + "/sdk";
        controllers = ControllerStandin.start(new File(DATA, "controllers.properties"), 80);
        admin = client("root", "vmware");
    }

    @AfterClass
    public static void stop() throws Exception {
        McpvServer.stop();
        vCenter.stop();
        controllers.stop();
    }

    /** Starts the server on installDir when it is not running, and logs in as the Web Client does. */
    private static WebClient client(String user, String password) throws Exception {
        // The Files are compared by reference, so the server starts only when it last ran on
        // another File object; t11 sets McpvServer.installDir to null to force a restart on the
        // same folder.
        if (McpvServer.installDir != installDir) {
            McpvServer.start(new Properties(), installDir);
        }
        return new WebClient("http://" + McpvServer.HOST + ":" + McpvServer.port + "/mcpv", sdk, user, password, CLUSTER);
    }

    /**
     * Calls an operation as admin and reduces the returned tree to its set of paths; the result
     * must be an InventoryItem, or the cast throws.
     */
    private static Set<String> call(String operation, String... args) throws Exception {
        return paths((InventoryItem) admin.call(operation, args));
    }

    /**
     * Returns the message of the McpvApiException that the call must throw; if the call succeeds,
     * fail throws an AssertionError, which is not caught here, so the final null is never
     * returned.
     */
    private static String error(String operation, String... args) throws Exception {
        try {
            admin.call(operation, args);
            fail(operation + " passed");
        } catch (McpvApiException e) {
            return e.getMessage();
        }
        return null;
    }

    /** Every item below the root as a path of names, e.g. "Site 1/Host Systems/esx-a1.lab". */
    private static Set<String> paths(InventoryItem root) {
        Set<String> paths = new TreeSet<String>();
        addPaths(paths, "", root);
        return paths;
    }

    private static void addPaths(Set<String> paths, String prefix, InventoryItem item) {
        for (InventoryItem child : item.getChildren()) {
            // A host in maintenance mode gets " (maintenance)" added to its name, and any
            // children's paths carry that suffix too.
            boolean maintenance = child instanceof InventoryHost && ((InventoryHost) child).isInMaintenanceMode();
            String path = prefix + child.getName() + (maintenance ? " (maintenance)" : "");
            paths.add(path);
            // Depth-first recursion; the TreeSet sorts the paths, so the order of children never
            // affects a comparison.
            addPaths(paths, path + "/", child);
        }
    }

    private static void assertContains(Set<String> paths, String... expected) {
        for (String path : expected) {
            assertTrue(path + " in " + paths, paths.contains(path));
        }
    }

    private static void assertEvent(String event) {
        assertTrue(event + " in " + controllers.getEvents(), controllers.getEvents().contains(event));
    }

    private static void assertStates(CfState a, CfState b) {
        assertEquals(a, admin.findFiler("ctrl-a").getCfState());
        assertEquals(b, admin.findFiler("ctrl-b").getCfState());
    }

    @Test
    public void t01InventoryOfClusterAndSite() throws Exception {
        // Before any configuration there are two sites with empty Host Systems and Virtual
        // Machines folders; passing SITE_2 limits the tree to that site.
        assertEquals(new TreeSet<String>(Arrays.asList("Site 1", "Site 1/Host Systems", "Site 1/Virtual Machines",
            "Site 2", "Site 2/Host Systems", "Site 2/Virtual Machines")), call("getInventoryItem"));
        assertEquals(new TreeSet<String>(Arrays.asList("Site 2", "Site 2/Host Systems", "Site 2/Virtual Machines")),
            call("getInventoryItem", "SITE_2"));
    }

    @Test
    public void t02PrivilegesOfBothUsers() throws Exception {
        String[] all = ((InventoryItemResult) admin.call("getInventoryItemResult")).getPrivileges();
        // Sorted before comparing, so only which privileges are returned matters, not their order.
        Arrays.sort(all);
        assertEquals(Arrays.asList("MCPV.com.soltevo.mcpv.Access", "MCPV.com.soltevo.mcpv.Configure",
            "MCPV.com.soltevo.mcpv.Evacuate", "MCPV.com.soltevo.mcpv.Failover"), Arrays.asList(all));
        // installDir is unchanged, so no second server starts; the viewer login gets the Access
        // privilege alone.
        InventoryItemResult viewer = (InventoryItemResult) client("viewer", "viewer").call("getInventoryItemResult");
        assertEquals(Arrays.asList("MCPV.com.soltevo.mcpv.Access"), Arrays.asList(viewer.getPrivileges()));
    }

    @Test
    public void t03AssignHostsToSites() throws Exception {
        SiteHostAssignmentResult hosts = (SiteHostAssignmentResult) admin.call("getAvailableHosts");
        assertEquals(Arrays.asList("esx-a1.lab", "esx-a2.lab", "esx-b1.lab", "esx-b2.lab"),
            Arrays.asList(hosts.getAvailableHosts()));
        // The first host is assigned to Site 1 and the second to Site 2, crossing what the names
        // suggest; t04 depends on this.
        assertContains(call("configureSiteHostsOperation", "esx-b1.lab", "esx-a2.lab"),
            "Site 1/Host Systems/esx-b1.lab", "Site 2/Host Systems/esx-a2.lab");
        hosts = (SiteHostAssignmentResult) admin.call("getAvailableHosts");
        // Assigned hosts leave the available list: 4 hosts minus esx-b1 and esx-a2 leaves 2, and
        // site B holds esx-a2 alone.
        assertEquals(Arrays.asList("esx-a1.lab", "esx-b2.lab"), Arrays.asList(hosts.getAvailableHosts()));
        assertEquals(Arrays.asList("esx-a2.lab"), Arrays.asList(hosts.getSiteB().getSiteHosts()));
    }

    @Test
    public void t04SiteByListPatternAndRegex() throws Exception {
        // The arguments are the site, the new name, the host pattern and whether that pattern is a
        // regular expression.
        call("updateSiteOperation", "SITE_1", "Alpha", "esx-a", "false");
        // The Java literal holds the regex ^esx-b\d\. , which matches both esx-b1.lab and
        // esx-b2.lab; esx-a2 matches neither pattern and sits in Beta only through t03.
        Set<String> tree = call("updateSiteOperation", "SITE_2", "Beta", "^esx-b\\d\\.", "true");
        // esx-a1 by substring, esx-b2 by regex; the explicit lists win over both patterns
        assertContains(tree, "Alpha/Host Systems/esx-a1.lab", "Alpha/Host Systems/esx-b1.lab",
            "Beta/Host Systems/esx-a2.lab", "Beta/Host Systems/esx-b2.lab");
        // An unparseable pattern such as "([" is refused with this user-facing text.
        assertEquals("Please enter valid regular expression.", error("updateSiteOperation", "SITE_2", "Beta", "([", "true"));
    }

    @Test
    public void t05AddController() throws Exception {
        // The arguments are the site, the controller address, the user and the password. Each VM
        // is listed under the controller and also under a site's Virtual Machines folder, and that
        // site need not be the controller's: db-01 shows under Beta.
        Set<String> tree = call("addFilerOperation", "SITE_1", "127.0.0.11", "admin", "secret");
        assertContains(tree, "Alpha/ctrl-a/Datastores/nfs-vol1", "Alpha/ctrl-a/Datastores/vmfs-lun1",
            "Alpha/ctrl-a/Virtual Machines/web-01", "Alpha/ctrl-a/Virtual Machines/db-01",
            "Alpha/Virtual Machines/web-01", "Beta/Virtual Machines/db-01");
        assertFalse(tree.contains("Alpha/ctrl-a/Virtual Machines/linux-template"));
        // Adding a controller posts an event to ControllerStandin, which is checked here by its
        // exact text.
        assertEvent("ctrl-a 90601: Storage controller ctrl-a added to site Alpha.");
        assertContains(call("addFilerOperation", "SITE_2", "127.0.0.12", "admin", "secret"),
            "Beta/ctrl-b/Datastores/nfs-vol2", "Beta/ctrl-b/vfb1/Datastores", "Beta/Virtual Machines/web-02");

        // Failures come back as message keys: a wrong password, a host under the reserved .invalid
        // domain that never resolves, and an address that is already added.
        assertEquals("add.storageController.authenticationFailure",
            error("addFilerOperation", "SITE_2", "127.0.0.12", "admin", "wrong"));
        assertEquals("add.storageController.controllerNotFound",
            error("addFilerOperation", "SITE_2", "no-such-controller.invalid", "admin", "secret"));
        assertEquals("add.storageController.duplicateController",
            error("addFilerOperation", "SITE_2", "127.0.0.12", "admin", "secret"));
    }

    @Test
    public void t06EditController() throws Exception {
        assertContains(call("updateFilerOperation", "ctrl-b", "127.0.0.12", "admin", "secret"), "Beta/ctrl-b");
        assertEvent("ctrl-b 90602: Storage controller ctrl-b modified.");
        assertEquals("edit.storageController.hasNoManagementIp",
            error("updateFilerOperation", "ctrl-b", "127.0.0.11", "admin", "secret"));
    }

    @Test
    public void t07TakeOver() throws Exception {
        // a takeover that ends in another state than TAKEOVER fails
        final Exception[] thrown = new Exception[1];
        // The takeover call blocks until the controllers settle, so it runs on its own thread
        // while this thread waits for ctrl-b to show WAITING and then puts ctrl-a into TAKEOVER
        // FAILED.
        Thread takeover = new Thread() {
            public void run() {
                try {
                    admin.call("takeOverOperation", "ctrl-a");
                } catch (Exception e) {
                    thrown[0] = e;
                }
            }
        };
        takeover.start();
        while (!"WAITING".equals(controllers.getState("ctrl-b"))) {
            Thread.sleep(1);
        }
        controllers.setState("ctrl-a", "TAKEOVER FAILED");
        // join also makes the exception stored by the other thread visible to this one.
        takeover.join();
        assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof McpvApiException && thrown[0].getMessage().startsWith("Takeover failed"));
        // Both controllers are reset so that the second takeover starts from CONNECTED.
        controllers.setState("ctrl-a", "CONNECTED");
        controllers.setState("ctrl-b", "CONNECTED");

        admin.call("takeOverOperation", "ctrl-a");
        // After a takeover the taker reports TAKEOVER and its partner WAITING, so ctrl-b can't
        // take over in turn.
        assertStates(CfState.TAKEOVER, CfState.WAITING);
        assertEvent("ctrl-a 90604: Takeover of ctrl-b by ctrl-a started.");
        assertEvent("ctrl-a 90606: Takeover of ctrl-b by ctrl-a successful.");
        assertTrue(error("takeOverOperation", "ctrl-b").contains("Takeover not possible"));
    }

    @Test
    public void t08GiveBack() throws Exception {
        admin.call("giveBackOperation", "ctrl-a");
        assertStates(CfState.CONNECTED, CfState.CONNECTED);
        assertEvent("ctrl-a 90609: Giveback from ctrl-a to ctrl-b successful.");
        // With "force" the roles swap: ctrl-b takes over ctrl-a, and the forced giveback is
        // recorded in ControllerStandin's printed output.
        admin.call("takeOverOperation", "ctrl-b", "force");
        assertStates(CfState.WAITING, CfState.TAKEOVER);
        admin.call("giveBackOperation", "ctrl-b", "force");
        assertStates(CfState.CONNECTED, CfState.CONNECTED);
        assertTrue(controllers.getPrinted().contains("ctrl-b: forced giveback to ctrl-a"));
    }

    @Test
    public void t09EvacuateSite() throws Exception {
        // Evacuating SITE_2 puts Beta's hosts into maintenance mode and switches host monitoring
        // off, while Alpha's hosts stay up.
        MigrateStatus status = (MigrateStatus) admin.call("migrateOperation", "SITE_2");
        assertEquals(MigrateStatus.Type.DONE, status.getType());
        assertTrue(vCenter.changes().contains("host entering maintenance mode: esx-a2.lab"));
        assertTrue(vCenter.changes().toString().contains("host monitoring=disabled"));
        assertContains(call("getInventoryItem"), "Beta/Host Systems/esx-b2.lab (maintenance)", "Alpha/Host Systems/esx-a1.lab");

        // A second evacuation of the same site reports HOST_WARNING and names both Beta hosts.
        status = (MigrateStatus) admin.call("migrateOperation", "SITE_2");
        assertEquals(MigrateStatus.Type.HOST_WARNING, status.getType());
        assertEquals(Arrays.asList("esx-a2.lab", "esx-b2.lab"), status.getWarnHosts());

        // DRS is switched off directly through the vSphere API, with the true flag ignoring the
        // certificate; evacuating SITE_1 then does nothing and reports the cluster's name.
        ServiceInstance si = new ServiceInstance(new URL(sdk), "root", "vmware", true);
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("ClusterComputeResource");
        mor.set_value("domain-c7");
        ClusterConfigSpec spec = new ClusterConfigSpec();
        spec.setDrsConfig(new ClusterDrsConfigInfo());
        spec.getDrsConfig().setEnabled(false);
        new ClusterComputeResource(si.getServerConnection(), mor).reconfigureCluster_Task(spec, true).waitForTask();
        status = (MigrateStatus) admin.call("migrateOperation", "SITE_1");
        assertEquals(MigrateStatus.Type.DRS_DISABLED, status.getType());
        assertEquals("Stretched Cluster", status.getName());
    }

    @Test
    public void t10RemoveController() throws Exception {
        // a removal that can't be saved fails
        File filers = new File(installDir, "filers.ser");
        File saved = new File(installDir, "filers.saved");
        // filers.ser is moved aside and a directory of the same name takes its place, so writing
        // the file fails; the original is put back afterwards.
        assertTrue(filers.renameTo(saved) && filers.mkdir());
        assertEquals("Failed to save filers", error("removeFilerOperation", "ctrl-b"));
        assertTrue(filers.delete() && saved.renameTo(filers));

        Set<String> tree = call("removeFilerOperation", "ctrl-b");
        assertFalse(tree.contains("Beta/ctrl-b"));
        assertContains(tree, "Alpha/ctrl-a");
        assertEvent("ctrl-b 90603: Storage controller ctrl-b removed from site Beta.");
    }

    @Test
    public void t11SitesAndControllersSurviveRestart() throws Exception {
        // Both saved files must exist before the restart, because the restarted server starts with
        // a fresh JVM-wide state only from this folder.
        assertTrue(new File(installDir, "sites.ser").isFile() && new File(installDir, "filers.ser").isFile());
        McpvServer.stop();
        // Clearing installDir makes client() start a new server on the same folder.
        McpvServer.installDir = null;
        admin = client("root", "vmware");
        // After the restart the tree still shows the renamed sites, ctrl-a's datastores and esx-a2
        // in maintenance, while ctrl-b, removed in t10, stays gone.
        assertContains(paths(admin.getInventory()), "Alpha/ctrl-a/Datastores/nfs-vol1", "Beta/Host Systems/esx-a2.lab (maintenance)");
        assertFalse(paths(admin.getInventory()).contains("Beta/ctrl-b"));
    }
}
