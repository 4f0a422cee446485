package com.soltevo.mcpv.embed;

import com.soltevo.mcpv.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Properties;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Embedded Jetty server for running the MCPV WAR file.
 * 
 * <p>The following table summarizes the command line arguments.
 * 
 * <table border cellpadding="4">
 *   <tr>
 *     <th>Argument(s)</th>
 *     <th>Description</th>
 *   </tr>
 *   <tr>
 *     <td> &lt;default&gt; <BR> start</td>
 *     <td>Runs the embedded Jetty server. The properties file defaults to
 *     "server.properties", but can be specified with another file path.
 *     </td>
 *   </tr>
 *   <tr>
 *     <td>stop</td>
 *     <td>Stops a previously running Jetty server.</td>
 *   </tr>
 *   <tr>
 *     <td>version</td>
 *     <td>Display the current version of the plug-in.</td>
 *   </tr>
 * </table>
 * 
 * <p>If a properties file other than server.properties is used, the
 * file name will need to be specified with the command-line invocation.
 * 
 */
public class JettyServer {
   
   /** 
    * Name of the WAR file that is installed in the embedded server.  
    */
   private static final String WAR_FILE = "mcpv.war";
   
   /** 
    * Default properties file name. 
    */
   public static final String PROP_FILE = "server.properties";
   
   /** 
    * Default for the root context for the MCPV embedded server. 
    */
   private static final String DEFAULT_CONTEXT_PATH = "/mcpv";
   
   /** 
    * Property name for the root context for the MCPV embedded server. 
    */
   private static final String CONTEXT_PATH_PROP = "contextPath";
   
   /** 
    * Property name for the embedded server port. 
    */
   private static final String PORT_PROP = "port";
   
   /** 
    * Property name for the SSL connect key store file name. 
    */
   public static final String KEYSTORE_PROP = "keyStore";
   
   /** 
    * Property name for the SSL connect key store password. 
    */
   public static final String KEYSTORE_PASS_PROP = "keyStorePass";
   
   /** 
    * This instance of an embedded Jetty server. 
    */
   private static Server server;
   
   /** 
    * This class' logger instance.
    */
   private static Logger logger;
   
   /**
    * Main entry point for the application.  This method starts
    * the embedded Jetty server; displays version of the plug-in, or
    * stops a previously running server instance.
    * 
    * @param args the command line arguments.
    * @throws Exception if this throws an error.
    */
   public static void main(String[] args) throws Exception {
      logger = Log.getLogger(JettyServer.class);
      String propFile = JettyServer.PROP_FILE;
      if (args.length > 0) {
         if (args[0].equals("version")) {
            printVersion();
            return;
         } 
         
         if (args[0].equals("stop")) {
            stopServer();
            return;
         }
         
         if (args[0].equals("start")) {
            if (args.length > 1) {
               propFile = args[1];
            }
         } else {
            propFile = args[0];
         }
      }
       
      startServer(propFile);
   }
   
   /**
    * Stops the MCPV Jetty webserver.
    * 
    * @throws Exception on an error.
    */
   private static void stopServer() throws Exception {
      if (server == null) {
         logger.info("Null server");
      } else {
         logger.info("Stopping server");
         server.setGracefulShutdown(100);
         server.setStopAtShutdown(true);
         try {
            Thread.sleep(500);
         } catch (InterruptedException e) {
            // ignore
         }
         server.stop();
         logger.info("Stop done");
      }
   }
   
   /**
    * Starts the MCPV Jetty webserver.
    * 
    * @param propFile the name of the properties file for this server instance.
    * @throws Exception on an error.
    */
   private static void startServer(String propFile) throws Exception {
      logger.debug("Starting Server");
      
      Properties props = loadProperties(propFile);
      String portString = props.getProperty(JettyServer.PORT_PROP, "");
      if (portString.length() <= 0) {
         usage("ERROR: port property must be specified in properties file: " +
               propFile);
      }
      
      int port = Integer.parseInt(portString);
      String contextPath = props.getProperty(JettyServer.CONTEXT_PATH_PROP, 
            JettyServer.DEFAULT_CONTEXT_PATH);
      
      String keyStore = props.getProperty(JettyServer.KEYSTORE_PROP, "");
      if (keyStore.length() <= 0) {
         logger.info("keyStore not specified, running without SSL.");
      }
      
      String keyStorePass = props.getProperty(JettyServer.KEYSTORE_PASS_PROP, "");
      if (keyStorePass.length() <= 0) {
         logger.info("keyStorePass not specified, running without SSL.");
      }
      
      if (keyStorePass.length() > 0 && keyStore.length() > 0) {
         SslContextFactory sslContextFactory = new SslContextFactory(keyStore);
         sslContextFactory.setKeyStorePassword(keyStorePass);
         
         SslSocketConnector connector = new SslSocketConnector(sslContextFactory);
         connector.setPort(port);
         server = new Server();
         server.setConnectors(new Connector[]{ connector });
      } else {
         server = new Server(port);
      }
      
      WebAppContext webapp = new WebAppContext(JettyServer.WAR_FILE, contextPath);
      webapp.setTempDirectory(new File("."));
      
      HandlerCollection handlers = new HandlerCollection();
      handlers.addHandler(webapp);
      server.setHandler(handlers);
      
      logger.info("Starting Jetty on port " + port);
      server.start();
      logger.info("Start Calling Join");
      server.join();
      logger.info("Start done.");
   }
   
   /**
    * Loads the properties file.  If the file is not present or
    * can't be read, this method terminates the process.
    * 
    * @param file the properties file path.
    * @return the properties loaded.
    */
   private static Properties loadProperties(String file) {
      Properties props = new Properties();
      File propFile = new File(file);
      try {
         FileInputStream fis = new FileInputStream(propFile);
         props.load(fis);
         fis.close();
      } catch (FileNotFoundException e) {
         usage("ERROR: properties file not found: " + propFile.getAbsolutePath());
      } catch (IOException e) {
         logger.info("Can't read server properties file: " +
                propFile.getAbsolutePath() + ", " + e.getMessage());
         System.exit(1);
      }
      
      return props;
   }
   
   /**
    * Displays a usage message and terminates this process. 
    * 
    * @param msg any additional message to be displayed.
    */
   private static void usage(String msg) {
      String name = fileName();
      if (name != null && name.endsWith(".jar")) {
         name = "-jar " + name;
      } else {
         name = JettyServer.class.getCanonicalName();
      }
      
      if (msg != null) {
         logger.info(msg);
      }
      
      logger.info("usage: java " + name + " [<properties file>]");
      
      System.exit(1);
   }
   
   /**
    * Returns the file name for this program.  Used when the
    * program is being run using the "java -jar jarfile" syntax.
    * @return the name of the jar file or directory this class
    * was loaded from.
    */
   private static String fileName() {
      Class<?> cls = JettyServer.class;
      ProtectionDomain pDomain = cls.getProtectionDomain();
      CodeSource cSource = pDomain.getCodeSource();
      URL loc = cSource.getLocation();
      File file = new File(loc.getPath());
      
      return file.getName();      
   }
   
   /**
    * Logs version information.
    */
   private static void printVersion() {
      try {
         Version version = new Version();
         logger.info("\n" + version.getTitle());
         logger.info("Copyright (c) 2011-2012 " + 
                        version.getVendor() + ", All rights reserved.");
         logger.info("Version:    " + version.getVersion());
         logger.info("Build Date: " + version.getBuildDate() + "\n");
      } catch (IOException e) {
         logger.debug("Couldn't read manifest.", e);
      }   
   }
}
