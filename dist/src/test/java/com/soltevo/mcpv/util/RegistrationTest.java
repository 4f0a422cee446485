/*
 * Runs the Main command-line jobs test, register, unregister, unregisterAll and version
 * in-process, against a freshly started McpvServer and one or more VCenterStandIn instances.
 * main() captures stdout and stderr into out and err. The checks read those texts along with the
 * list of changes printed by the most recently started vCenter. @Before starts one vCenter, each
 * test starts its own server, and @After stops the server and every vCenter in standIns.
 */
package com.soltevo.mcpv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltevo.mcpv.it.McpvServer;
import com.soltevo.mcpv.server.VcenterDetail;
import com.soltevo.mcpv.server.VcenterDetailProvider;
import com.soltevo.mcpv.standin.vcenter.VCenterStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The registration jobs through Main against the install folder's WAR and the vCenter stand-in,
 * whose printed changes are the check.
 */
public class RegistrationTest {
    private static final File DATA = new File(System.getProperty("basedir", "../.."), "../stubs/standins/data/vcenter.properties");
    /**
     * Roles in the order that register adds them and unregister removes them: changes 1 to 3 after
     * registering and 6 to 8 after unregistering.
     */
    private static final String[] ROLES = { "MCPV Read Only", "MCPV Operator", "MCPV Admin" };

    private final List<VCenterStandIn> standIns = new ArrayList<VCenterStandIn>();
    private String vc;
    private String out;
    private String err;

    @Before
    public void startVCenter() throws Exception {
        vc = vCenter("127.0.0.3", null);
    }

    @After
    public void stop() throws Exception {
        McpvServer.stop();
        for (VCenterStandIn standIn : standIns) {
            standIn.stop();
        }
    }

    private String vCenter(String address, String version) throws Exception {
        VCenterStandIn standIn = VCenterStandIn.start(DATA, address, 0, 0, version);
        standIns.add(standIn);
        // The vCenter is named as address:httpsPort, which is the form Main takes and
        // VcenterDetail stores.
        return address + ":" + standIn.getHttpsPort();
    }

    private List<String> changes() {
        return standIns.get(standIns.size() - 1).changes();
    }

    private void main(String... args) throws Exception {
        // System.out and System.err are swapped for buffers and restored in finally, so output is
        // captured even when the command throws, and later tests print normally.
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
        ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBuf, true));
        System.setErr(new PrintStream(errBuf, true));
        try {
            Main main = new Main();
            main.isExit = false;
            main.executeCmd(args);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        out = outBuf.toString();
        err = errBuf.toString();
    }

    private String registered(String url) throws Exception {
        // Registers the current vc and checks the change list in order: the extension first, then
        // the three roles.
        main("register", url, vc, "root", "vmware");
        assertTrue(out + err, out.contains("MCPV plugin is successfully registered"));
        List<String> changes = changes();
        assertTrue(changes.toString(), changes.get(0).startsWith("extension registered: key=com.soltevo.mcpv, version="));
        assertTrue(changes.get(0), changes.get(0).contains(", client URL=" + url.replace("/register", "/mcpv.zip") + ", "));
        assertTrue(changes.get(0), changes.get(0).endsWith(", privileges=4"));
        for (int i = 0; i < ROLES.length; i++) {
            assertTrue(changes.get(i + 1), changes.get(i + 1).startsWith("role added: " + ROLES[i] + " (id "));
        }
        assertTrue(changes.get(1), changes.get(1).endsWith("privileges=[MCPV.com.soltevo.mcpv.Access]"));
        assertTrue(new File(McpvServer.installDir, "vCenter.ser").isFile());
        // contains relies on VcenterDetail.equals, which compares only names, so the user and
        // password are not checked here.
        assertTrue(VcenterDetailProvider.getProvider().loadvCenters().contains(new VcenterDetail(vc, "root", "vmware")));
        return changes.get(0);
    }

    /**
     * Expects the 4 changes from registering at 0 to 3 and then 5 from unregistering at 4 to 8, 9
     * in all.
     */
    private void assertUnregistered(List<String> changes) throws Exception {
        // the privileges are cleared before the extension goes
        assertTrue(changes.toString(), changes.get(4).startsWith("extension updated: key=com.soltevo.mcpv, "));
        assertTrue(changes.get(4), changes.get(4).endsWith(", privileges=0"));
        assertTrue(changes.get(5), changes.get(5).startsWith("extension unregistered: key=com.soltevo.mcpv, "));
        for (int i = 0; i < ROLES.length; i++) {
            assertTrue(changes.get(i + 6), changes.get(i + 6).startsWith("role removed: " + ROLES[i] + " (id "));
        }
        assertEquals(9, changes.size());
    }

    @Test
    public void testReportsTheVCenterReachable() throws Exception {
        // The server must be running for Main to reach it; start() returns the base URL, and
        // /register is appended to it.
        main("test", McpvServer.start() + "/register", vc, "root", "vmware");
        assertTrue(out + err, out.contains(vc + " is reachable."));
    }

    @Test
    public void registerLeavesTheExtensionAndTheRolesAndRemembersTheVCenter() throws Exception {
        String line = registered(McpvServer.start() + "/register");
        // Over HTTP there is no server certificate, so the thumbprint is empty.
        assertTrue(line, line.contains(", server thumbprint=, "));
        assertEquals(4, changes().size());
    }

    @Test
    public void unregisterRemovesThem() throws Exception {
        String url = McpvServer.start() + "/register";
        registered(url);
        main("unregister", url, vc, "root", "vmware");
        assertTrue(out + err, out.contains("MCPV plugin is successfully unregistered"));
        assertUnregistered(changes());
        assertTrue(VcenterDetailProvider.getProvider().loadvCenters().isEmpty());
    }

    @Test
    public void unregisterAllUnregistersEveryRememberedVCenter() throws Exception {
        String url = McpvServer.start() + "/register";
        registered(url);
        // A second vCenter on another address becomes vc, so the next register call and changes()
        // concern that vCenter.
        vc = vCenter("127.0.0.4", null);
        registered(url);
        // unregisterAll takes only the server URL and works from the vCenters remembered in
        // vCenter.ser.
        main("unregisterAll", url);
        for (VCenterStandIn standIn : standIns) {
            assertUnregistered(standIn.changes());
        }
        assertTrue(VcenterDetailProvider.getProvider().loadvCenters().isEmpty());

        // a remembered vCenter that can't be reached fails the command
        registered(url);
        standIns.remove(1).stop();
        main("unregisterAll", url);
        assertTrue(out + err, err.contains("MCPV command: 'unregisterAll' failed.") && err.contains("Failed to unregister: "));
    }

    @Test
    public void versionPrintsTheVCenterVersion() throws Exception {
        main("version", McpvServer.start() + "/register", vc, "root", "vmware");
        assertTrue(out + err, out.contains("vCenter Version: 5.5.0"));
    }

    @Test
    public void wrongPasswordFailsTheLogin() throws Exception {
        main("register", McpvServer.start() + "/register", vc, "root", "wrong");
        assertTrue(out + err, err.contains("Login failed due to a bad username or password."));
        assertTrue(changes().isEmpty());
    }

    @Test
    public void vCenterBefore55IsIncompatible() throws Exception {
        // A second VCenterStandIn on the same address reports 5.1.0 and becomes vc; the one from
        // @Before keeps its own port.
        vc = vCenter("127.0.0.3", "5.1.0");
        main("register", McpvServer.start() + "/register", vc, "root", "vmware");
        assertTrue(out + err, err.contains("Imcompatible vCenter Server version: 5.1.0"));
        assertTrue(changes().isEmpty());
        McpvServer.stop(); // lets the request end, as the answer comes first
        assertFalse(new File(McpvServer.installDir, "vCenter.ser").exists());
    }

    @Test
    public void registerRefusedByVCenterFailsAndRemembersNothing() throws Exception {
        // viewer can log in, but the vCenter refuses the registration, so no changes are made and
        // nothing is remembered.
        main("register", McpvServer.start() + "/register", vc, "viewer", "viewer");
        assertTrue(out + err, err.contains("MCPV command: 'register' failed.") && !out.contains("successfully"));
        assertTrue(changes().isEmpty());
        assertFalse(new File(McpvServer.installDir, "vCenter.ser").exists());
    }

    @Test
    public void registerOverHttpsSendsTheThumbprint() throws Exception {
        File install = Files.createTempDirectory("mcpv-https").toFile();
        File store = new File(install, "keystore");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "mcpv",
                "-keyalg", "RSA", "-dname", "CN=" + McpvServer.HOST, "-storetype", "JKS", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        Properties props = new Properties();
        // With a key store named in the properties, the server serves HTTPS and start returns an
        // https URL.
        props.setProperty("keyStore", store.getPath());
        props.setProperty("keyStorePass", "secret");
        String line = registered(McpvServer.start(props, install) + "/register");
        // The thumbprint is lower-case hex bytes joined by colons, at least two bytes, e.g.
        // ab:cd:ef.
        assertTrue(line, line.matches(".*, client URL=https://.*, server thumbprint=[0-9a-f]{2}(:[0-9a-f]{2})+, .*"));
    }
}
