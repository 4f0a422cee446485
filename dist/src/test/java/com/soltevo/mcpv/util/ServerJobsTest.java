/*
 * Checks the server's jobs from inside an install folder, reading mcpv.war, mcpv-launcher.jar and
 * jre/bin/keytool.exe by relative path, so the working directory must be that folder. The plug-in,
 * log-export and HTTPS tests each start the server through McpvServer, talk to it over HTTP or
 * HTTPS, and stop it in a finally block. That way a failed assertion still frees McpvServer.HOST
 * and McpvServer.port for the next test. The keystore test runs Main's keystore command on a
 * temporary copy of the install layout, waits for the key store file it writes, then starts the
 * server with those properties. The version test runs the launcher in a separate JVM, and the
 * properties test captures System.out around MCPVProperties.main.
 */
package com.soltevo.mcpv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltevo.mcpv.it.McpvServer;
import com.soltevo.mcpv.server.MCPVProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** The server jobs, run in the install folder: start, stop, version, plug-in XML, log export, keystore. */
public class ServerJobsTest {

    /**
     * Reads the whole body of a GET as UTF-8 text and closes the stream even when reading fails; a
     * refused connection or an HTTP error status surfaces as an IOException from openStream.
     */
    private static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    @Test
    public void pluginXmlCarriesTheWarManifestAndThePageUrl() throws Exception {
        // The expected version and title are read from the war's own manifest rather than written
        // as fixed strings, so the test follows whatever the war declares.
        Attributes war = new JarFile("mcpv.war").getManifest().getMainAttributes();
        String base = McpvServer.start();
        try {
            String xml = get(base + "/plugin");
            // The reply itself is the assertion message, so a failure shows the whole XML that was
            // served.
            assertTrue(xml, xml.contains("<scriptConfiguration version=\"" + war.getValue("Implementation-Version") + "\">"));
            assertTrue(xml, xml.contains("<key>com.soltevo.mcpv</key>"));
            assertTrue(xml, xml.contains("<name>" + war.getValue("Implementation-Title") + "</name>"));
            assertTrue(xml, xml.contains(">" + base + "/mcpv.html</url>"));
        } finally {
            McpvServer.stop();
        }
    }

    @Test
    public void logExportZipsTheLogFolder() throws Exception {
        String base = McpvServer.start();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(base + "/exportLogs").openConnection();
            // The content type is checked before any of the body is read.
            assertEquals("application/zip", conn.getContentType());
            ZipInputStream zip = new ZipInputStream(conn.getInputStream());
            boolean found = false;
            // Walks every entry until getNextEntry gives null; only an entry named exactly
            // mcpv.log sets found, so a nested name such as logs/mcpv.log would not count.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                found |= entry.getName().equals("mcpv.log");
            }
            zip.close();
            assertTrue(found);
        } finally {
            McpvServer.stop();
        }
    }

    @Test
    public void startThenStopInOneJvm() throws Exception {
        // Starts and stops without a request in between; the check below only looks at whether the
        // port is still bound.
        McpvServer.start();
        McpvServer.stop();
        // A refused connection (ConnectException) is the passing case; a successful connect
        // reaches the AssertionError, and any other exception, such as a timeout, fails the test
        // as well.
        try {
            new Socket(McpvServer.HOST, McpvServer.port).close();
            throw new AssertionError("still listening");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void keystoreThenStartServesHttps() throws Exception {
        // A fresh temporary folder stands in for the install folder, holding only keytool.exe at
        // the same relative path jre/bin as in the real install.
        File install = Files.createTempDirectory("mcpv-ks").toFile();
        File keytool = new File(install, "jre/bin/keytool.exe");
        keytool.getParentFile().mkdirs();
        Files.copy(new File("jre/bin/keytool.exe").toPath(), keytool.toPath());
        keytool.setExecutable(true);

        Main main = new Main();
        main.isExit = false;
        // Arguments are the job name, the install folder and the host name.
        main.executeCmd(new String[] { "keystore", install.getAbsolutePath(), McpvServer.HOST });

        Properties props = new Properties();
        FileInputStream in = new FileInputStream(new File(install, "server.properties"));
        props.load(in);
        in.close();
        // The stored key store password must start with the OBF: prefix.
        assertTrue(props.getProperty("keyStorePass").startsWith("OBF:"));
        // Main does not wait for keytool
        File store = new File(install, props.getProperty("keyStore"));
        KeyStore ks = KeyStore.getInstance("JKS");
        // Polls every 300 ms for up to 60 seconds until the store loads with that password and
        // holds exactly one entry; a missing or half-written file makes loads return false, and
        // once the deadline passes the assertion fails with "no key store".
        for (long deadline = System.currentTimeMillis() + 60000; !loads(ks, store, "MetroCluster");) {
            assertTrue("no key store", System.currentTimeMillis() < deadline);
            Thread.sleep(300);
        }
        // keyStore was resolved against the install folder just above; it is replaced with the
        // absolute path before the server is started with these properties.
        props.setProperty("keyStore", store.getAbsolutePath());

        String base = McpvServer.start(props, install);
        try {
            // With a key store configured, start must hand back an https base URL.
            assertTrue(base.startsWith("https:"));
            // The client trusts only the entries of the freshly generated store, so the handshake
            // succeeds only if the server presents that key.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection conn = (HttpsURLConnection) new URL(base + "/plugin").openConnection();
            conn.setSSLSocketFactory(context.getSocketFactory());
            // Host name checking is switched off, leaving the trust in the generated store as the
            // only check on the server's certificate.
            conn.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String host, SSLSession session) {
                    return true;
                }
            });
            assertEquals(200, conn.getResponseCode());
        } finally {
            McpvServer.stop();
        }
    }

    /**
     * The same KeyStore object is loaded again on each poll; every load replaces its contents, so
     * the size check always reflects the file as it is now.
     */
    private static boolean loads(KeyStore ks, File store, String password) {
        try {
            FileInputStream in = new FileInputStream(store);
            try {
                ks.load(in, password.toCharArray());
            } finally {
                in.close();
            }
            // Any exception (no file yet, truncated file, wrong password) is caught and reported
            // as false, so the caller keeps waiting instead of failing.
            return ks.size() == 1;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void versionPrintsTheJarManifest() throws Exception {
        Attributes jar = new JarFile("mcpv-launcher.jar").getManifest().getMainAttributes();
        // Runs the launcher in a child JVM from the same java.home, with stderr merged into stdout
        // so that all the output is captured.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "mcpv-launcher.jar", "version")
                .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe
        // while the test waits for it to exit.
        String out = IOUtils.toString(p.getInputStream(), "UTF-8");
        assertEquals(0, p.waitFor());
        assertTrue(out, out.contains(jar.getValue("Implementation-Title")));
        assertTrue(out, out.contains("Copyright (c) 2011-2012 " + jar.getValue("Implementation-Vendor")));
        // The labels are padded with spaces, and the padding must match exactly for contains to
        // succeed.
        assertTrue(out, out.contains("Version:    " + jar.getValue("Implementation-Version")));
        assertTrue(out, out.contains("Build Date: " + jar.getValue("Built-Date")));
        // Without this check an empty Built-Date would still pass the line above, because "Build
        // Date: " alone would match.
        assertFalse(jar.getValue("Built-Date").isEmpty());
    }

    @Test
    public void mcpvPropertiesPrintsTheDefaults() {
        // System.out is swapped for an in-memory buffer and restored in finally, so an exception
        // from main cannot leave later tests printing into the buffer.
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            MCPVProperties.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // Carriage returns are stripped so the comparison also passes where the line separator is
        // CRLF; the keys are expected in alphabetical order, one per line.
        assertEquals("FILERS_FILE=filers.ser\nMONITOR_DEFAULT_POLL_INTERVAL=3000\nMONITOR_DEFAULT_TIMEOUT=300\n"
                + "PLUGIN_KEY=com.soltevo.mcpv\nSITES_FILE=sites.ser\n", buf.toString().replace("\r", ""));
    }
}
