package com.soltevo.mcpv.it;

import com.soltevo.mcpv.embed.JettyServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Runs the install folder's mcpv.war in Jetty through JettyServer, in this JVM, as a service host
 * does: main("start", props) on a thread of its own, later main("stop"). The tests run with the
 * install folder as working directory; each start gets a fresh install.dir.
 */
public final class McpvServer {
    /** The plug-in server's host: VcRegServlet refuses localhost and 127.0.0.1. */
    public static final String HOST = "127.0.0.2";

    public static int port;
    public static File installDir;
    private static Thread thread;

    private McpvServer() {
    }

    public static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /** Starts over HTTP with an empty install.dir; returns the base URL, e.g. http://127.0.0.2:1234/mcpv. */
    public static String start() throws Exception {
        installDir = Files.createTempDirectory("mcpv-install").toFile();
        return start(new Properties(), installDir);
    }

    /**
     * Starts with the given server properties (port added) and install.dir; returns the base URL,
     * https when the properties name a key store.
     */
    public static String start(Properties props, File install) throws Exception {
        installDir = install;
        System.setProperty("install.dir", install.getAbsolutePath());
        port = freePort();
        props.setProperty("port", String.valueOf(port));
        final File propFile = new File(install, "test-server.properties");
        OutputStream out = new FileOutputStream(propFile);
        props.store(out, null);
        out.close();
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    JettyServer.main(new String[] { "start", propFile.getAbsolutePath() });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                new Socket(HOST, port).close();
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("server did not start on port " + port);
                }
                Thread.sleep(200);
            }
        }
        // the port opens once the web application is deployed
        String scheme = props.getProperty(JettyServer.KEYSTORE_PROP) != null ? "https" : "http";
        return scheme + "://" + HOST + ":" + port + "/mcpv";
    }

    /** Stops the server as a service host does, and waits until start returns. */
    public static void stop() throws Exception {
        JettyServer.main(new String[] { "stop" });
        thread.join(30000);
    }
}
