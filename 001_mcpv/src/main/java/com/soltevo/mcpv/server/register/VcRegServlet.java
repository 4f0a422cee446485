/*
 * Handles HTTP requests that test, query, register or unregister a vCenter server for the MCPV web
 * client plugin, chosen by the cmd request parameter. doPost validates parameters into instance
 * fields, pings the vCenter, logs in once to check credentials, then dispatches. register and
 * unregister open their own vSphere sessions, call registerWebClient to replace or remove the
 * extension and its roles, and record the outcome through VcenterDetailProvider. Request data, the
 * response and the plugin URL live in shared fields that errorResponse and buildWebClientExtension
 * read, so doPost is synchronized and only one request runs at a time.
 */
package com.soltevo.mcpv.server.register;

import com.soltevo.mcpv.data.PrivId;
import com.soltevo.mcpv.exception.McpvApiException;
import com.soltevo.mcpv.server.MCPVProperties;
import com.soltevo.mcpv.server.VcenterDetail;
import com.soltevo.mcpv.server.VcenterDetailProvider;
import com.soltevo.mcpv.util.Version;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.Description;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionPrivilegeInfo;
import com.vmware.vim25.ExtensionResourceInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.ExtensionTaskTypeInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.RemoveFailed;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.AuthorizationManager;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Keeps per-request state in fields rather than locals, which ties every helper to the request
 * that doPost is serving at that moment.
 */
@SuppressWarnings("serial")
public class VcRegServlet extends HttpServlet {
   
   @Override
   protected void doGet( final HttpServletRequest req, final HttpServletResponse resp )
            throws ServletException, IOException {
      // GET is handled exactly like POST, so both methods accept the same parameters and commands.
      doPost( req, resp );
   }
   
   private static final long serialVersionUID = 1L;

   private static final Logger logger = Logger.getLogger( VcRegServlet.class );
   /**
    * Accepted values of the cmd parameter. HashSet lookup is case-sensitive, so 'Register' or a
    * missing cmd is rejected by validateParams.
    */
   private static final Set<String> validCmds = new HashSet<String>(4);
   
   /**
    * Replaces the last segment of the request URL in buildPluginUrl; the zip address is later
    * derived from the parent of the resulting URL.
    */
   private static final String PLUGIN_PATH = "/plugin";

   /**
    * Response of the request in progress, stored so errorResponse can write to it without a
    * parameter; it only refers to the right request while doPost holds the lock.
    */
   private HttpServletResponse resp;
   /**
    * Set in doPost before register or unregister runs. buildWebClientExtension derives the zip URL
    * and the thumbprint host from it, so building an extension before it is set would throw.
    */
   private String pluginUrl;

   private String cmd;

   private String vcServer;

   private String username;

   private String password;

   /**
    * Host the client used to reach this servlet, taken from the request; used for logging and for
    * the loopback rejection in validateParams.
    */
   private String mcpvHost;

   private int mcpvPort;
   
   static {
      validCmds.add( "test" );
      validCmds.add( "register" );
      validCmds.add( "unregister" );
      validCmds.add( "version" );
      validCmds.add( "unregisterAll" );
   }

   /**
    * synchronized because every helper reads and writes the shared instance fields; without it two
    * concurrent requests could write to each other's response or register with another request's
    * credentials.
    */
   @Override
   protected synchronized void doPost( final HttpServletRequest req, final HttpServletResponse resp )
            throws ServletException, IOException {

      // Must be stored before validateParams runs, since its failures are reported through
      // errorResponse.
      this.resp = resp;
      resp.setContentType( "text/plain" );

      if ( !validateParams( req, resp ) ) {
         return;
      }
      
      // unregisterAll works from stored vCenter records, so it skips the reachability check and
      // the vcserver, username and password parameters, which validateParams does not read for
      // this command.
      if (cmd.equalsIgnoreCase( "unregisterAll" ) ) {
         unregisterAll();
         return;
      }
      
      // Pings before any login attempt so an unreachable or unresolvable host gets a short 400
      // message; checkIp has already written that response when it returns false.
      if ( !checkIp( vcServer ) ) {
         return;
      }

      // The test command stops after the ping and never logs in.
      if ( cmd.equals( "test" ) ) {
         logger.info( "Test passed." );
         resp.getWriter().println( vcServer + " is reachable." );
         return;
      }

      try {
         // Logs in and out once before any command so a bad password surfaces as InvalidLogin and
         // is reported as a 400 below, rather than partway through registration.
         testConnect( vcServer, username, password );
         // Computed before register because buildWebClientExtension reads pluginUrl.
         pluginUrl = buildPluginUrl( req );
         logger.info( "Plugin URL: " + pluginUrl );

         if ( cmd.equals( "register" ) ) {
            // register returns false only when the version check failed, and checkVersion has then
            // already written the 400 response.
            if ( register( vcServer, username, password ) ) {
               resp.getWriter().println( "MCPV plugin is successfully registered" );
            }
         } else if ( cmd.equals( "unregister" ) ) {
            unregister( vcServer, username, password );
            resp.getWriter().println( "MCPV plugin is successfully unregistered" );
         } else if (cmd.equals("version")){
            logger.info("Getting the version");
            String version = getVersion(vcServer, username, password);   
            resp.getWriter().println( "vCenter Version: " + version);
         }
     
      } catch ( InvalidLogin e ) {
         logger.debug( "Login failed due to a bad username or password.", e );
         errorResponse( "Login failed due to a bad username or password." );
      } catch ( MalformedURLException mue ) {
         logger.debug( "Error formatting URL from given server: " + vcServer, mue );
         errorResponse( "Error formatting URL from given server: " + vcServer + ". See server logs for details." );
      } catch ( McpvApiException mcpvApiException ) {
    	 // API errors are returned as plain text without setting the 400 status that errorResponse
    	 // uses.
    	 logger.error( mcpvApiException );
    	 resp.setContentLength( mcpvApiException.getMessage().length() );
    	 resp.getWriter().println( mcpvApiException.getMessage() );
      } catch ( Exception e ) {
         // Any other failure, including faults rethrown by registerWebClient, becomes a
         // ServletException for the container to handle.
         logger.error( e );
         throw new ServletException( "Fatal error, see server logs for details", e );
      }
   }

   /**
    * Fills cmd, vcServer, username, password, mcpvHost and mcpvPort from the request, and returns
    * false after writing a 400 response when they are unusable. Problems with vcserver and
    * username are gathered in one buffer so both are reported together.
    */
   private boolean validateParams( final HttpServletRequest req, final HttpServletResponse resp )
            throws IOException {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter( sw );
      boolean valid = true;
      
      mcpvHost = req.getServerName();
      mcpvPort = req.getServerPort();
      logger.info("MCPV server: " + mcpvHost);
      logger.info("MCPV server port: " + mcpvPort);
      
      // Rejects requests that reached the servlet through a loopback name, since buildPluginUrl
      // derives the URL handed to vCenter from this same request.
      if ( mcpvHost.equalsIgnoreCase( "localhost" ) ||
      		mcpvHost.equalsIgnoreCase("127.0.0.1") ||
      		mcpvHost.equalsIgnoreCase("127.0.01")) {
      	errorResponse( "You must use Hostname or IP address other than 'localhost' or '127.0.0.1' for MCPV server" );
         return false;
      }
      
      cmd = req.getParameter( "cmd" );

      // A null cmd is not in the set, so a missing parameter produces 'Invalid Command: null'.
      if ( !validCmds.contains( cmd ) ) {
         errorResponse( "Invalid Command: " + cmd );
         return false;
      }

      if (cmd.equalsIgnoreCase( "unregisterAll" ) ) {
    	  return valid;
      }
      
      vcServer = req.getParameter( "vcserver" );
      username = req.getParameter( "username" );
      password = req.getParameter( "password" );
      // A missing password is treated as empty rather than rejected, unlike a missing username.
      if (password == null)
      {
         password = "";
      }
      // This header goes into the buffer every time but is only sent when a check below fails.
      pw.println( "Check the command inputs : " + cmd );
      // The vCenter must be given and must not be a loopback name, because the ping and the SDK
      // connection are made from this server.
      if ( vcServer == null
      ||   vcServer.equalsIgnoreCase( "localhost" ) 
      ||   vcServer.equalsIgnoreCase( "127.0.0.1" ) 
      ||   vcServer.equalsIgnoreCase( "127.0.01" ) ) {
         pw.println( "You must enter a vCenter Hostname or IP address that is accessible by the network" );
         valid = false;
      }

      if ( username == null ) {
         pw.println( "username - the vCenter username" );
         valid = false;
      }
      
      if ( !valid ) {
         errorResponse( sw.toString() );
      }
      return valid;
   }

   /**
    * Strips any port suffix, so 'vc1:443' is pinged as 'vc1', then waits up to 3000 ms in
    * InetAddress.isReachable. Writes the 400 response itself on failure; IOExceptions other than
    * UnknownHostException propagate to doPost.
    */
   private boolean checkIp( final String server ) throws IOException {
      String host = server.split( ":" )[0];

      try {
         if ( InetAddress.getByName( host ).isReachable( 3000 ) ) {
            logger.debug( "vCenter ping passed." );
            return true;
         } else {
            logger.error( "Failed to reach " + host );
            errorResponse( "Failed to reach " + host );
         }
      } catch ( UnknownHostException uhe ) {
         logger.error( "Failed to resolve " + host, uhe );
         errorResponse( "Failed to resolve " + host );
      }
      return false;
   }

   /**
    * Every validation failure funnels through here, marking the stored response as 400 and writing
    * the message as plain text.
    */
   private void errorResponse( final String msg ) throws IOException {
      resp.setStatus( HttpServletResponse.SC_BAD_REQUEST );
      resp.setContentLength( msg.length() );
      resp.getWriter().println( msg );
   }

   /**
    * Connects over https to the sdk path on vcServer, so a host:port value keeps its port.
    * Constructing ServiceInstance performs the login, and a failure arrives as an exception, never
    * as a false return.
    */
   private boolean testConnect( final String vcServer, final String username, String password )
            throws RemoteException, MalformedURLException {
      logger.info( "Executing testConnect: " + vcServer + " " + username );

      String serviceUrl = "https://" + vcServer + "/sdk";
      
      ServiceInstance si = new ServiceInstance( new URL( serviceUrl ), username, password, true );

      
      logger.debug( "API Version " + si.getAboutInfo().getApiVersion() );
      logger.debug( "API build " + si.getAboutInfo().getBuild() );
      
      si.getServerConnection().logout();
      
      logger.info( "testConnect completed" );
      return true;

   }

   /**
    * Opens its own session just to read the AboutInfo version string, logging out before returning
    * it.
    */
   private String getVersion( final String vcServer, final String username, String password )
         throws RemoteException, IOException, MalformedURLException {
      logger.info( "Executing checkVersion" );
      String serviceUrl = "https://" + vcServer + "/sdk";
      
      ServiceInstance si = new ServiceInstance( new URL( serviceUrl ), username, password, true );

      String version = si.getAboutInfo().getVersion();
      si.getServerConnection().logout();
      
      return version;      
   }
   
   /**
    * Accepts vCenter 5.5 and later by comparing the first two dot-separated numbers: '5.1.0' gives
    * 5 and 1 and is rejected with a 400, while '5.5.0' or '6.0' passes. A version with fewer than
    * two parts or non-numeric parts throws instead.
    */
   private boolean checkVersion( final String vcServer, final String username, String password )
            throws IOException {
      String version = getVersion(vcServer, username, password);   
      String[] digits = version.split( "\\." );
      int major = Integer.parseInt( digits[0] );
      int minor = Integer.parseInt( digits[1] );
      
      if ( major < 5 || ( ( major == 5 ) && ( minor < 5 ) ) ) {
         logger.error( "Incompatible vCenter Server version: " + version );
         errorResponse( "Imcompatible vCenter Server version: " + version );
         return false;
      }
      return true;
   }

   /**
    * Checks the version, registers over a fresh session, then records the vCenter and its
    * credentials through the provider with true. Returns false without touching the provider when
    * the version is too old.
    */
   private boolean register( final String vcServer, final String username, final String password )
            throws Exception {
      logger.info( "Executing register method" );
      if ( checkVersion( vcServer, username, password ) ) {
         String serviceUrl = "https://" + vcServer + "/sdk";
         ServiceInstance si = new ServiceInstance( new URL( serviceUrl ), username, password, true );
         registerWebClient( si, true );
         si.getServerConnection().logout();
      } else {
         return false;
      }
      VcenterDetail detail = new VcenterDetail(vcServer, username, password);
      VcenterDetailProvider.getProvider().updatevCenter( detail, true );
      logger.debug( "register method completed" );
      return true;
   }
   
   /**
    * Unregisters every vCenter the provider has stored, using the stored credentials; a null or
    * empty list does nothing. The first failure ends the loop and is reported as a 400, leaving
    * later vCenters registered.
    */
   private void unregisterAll() throws IOException {
	   try {
		   List<VcenterDetail> details = VcenterDetailProvider.getProvider().loadvCenters();
		   if ( (details != null) && (details.size() > 0) )  {
		         for (VcenterDetail detail : details) {
		        	 unregister(detail.getvCenterName(), detail.getUserName(), detail.getPassword());
		         }
		  }
		  
	   } catch (Exception e) {
		   e.printStackTrace();
		   errorResponse( "Failed to unregister: " + e );
	   }
	   
   }

   /**
    * Removes the extension and roles over a new session, then records the vCenter through the
    * provider with false. Unlike register, no version check is made.
    */
   private void unregister( final String vcServer, final String username, final String password )
            throws Exception {
      logger.info( "unregistering vCenter: " + vcServer);
      String serviceUrl = "https://" + vcServer + "/sdk";
      ServiceInstance si = new ServiceInstance( new URL( serviceUrl ), username, password, true );
      registerWebClient( si, false );
      si.getServerConnection().logout();
      
      VcenterDetail detail = new VcenterDetail(vcServer, username, password);
      VcenterDetailProvider.getProvider().updatevCenter( detail, false );
      
      logger.info( "unregisteration is successful");

   }

   /**
    * Any existing extension with the configured key is removed first, so register always replaces
    * rather than updates. The flag then chooses between deleting the MCPV roles and registering a
    * newly built extension followed by creating or updating the roles. Faults are logged and
    * rethrown unchanged.
    */
   private void registerWebClient( final ServiceInstance si, final boolean register )
            throws Exception {
      logger.info( "Executing registerWebClient" );

      try {
      
    	MCPVProperties pro = new MCPVProperties();
        String plugin_key = pro.getProperty(MCPVProperties.PropName.PLUGIN_KEY );
          
         logger.debug( "Getting the ExtensionManager" );

         ExtensionManager em = si.getExtensionManager();
         
         Extension ex = em.findExtension( plugin_key );

         if ( ex != null ) {
            logger.debug( "Unregistering extension with key value: " + plugin_key );
            // clear privileges, resources and tasks before unregistering
            ex.setPrivilegeList( new ExtensionPrivilegeInfo[0] );
            ex.setResourceList(  new ExtensionResourceInfo[0] );
            ex.setTaskList(      new ExtensionTaskTypeInfo[0] );
            // The cleared lists only reach vCenter once updateExtension sends them, before
            // unregisterExtension runs.
            em.updateExtension( ex );
            em.unregisterExtension( plugin_key );
            logger.debug( "Unregistration completed successfully" );
         }

         if ( !register ) {
            // remove the MCPV roles
            authRoles( si, true );
         } else {
            Extension plugin = buildWebClientExtension( plugin_key );

            logger.info( "Registering webclient extension with pluginURL: " + pluginUrl );
            em.registerExtension( plugin );
            // The roles refer to the privilege IDs that the new extension declares in
            // buildPrivileges.
            authRoles( si, false );
            logger.info( "Webclient Registration completed successfully" );
         }
      } catch ( RuntimeFault ex ) {
         logger.error( "RuntimeFault when registering plugin", ex );
         if ( ex.detail == null ) {
            logger.error( "Houston we have a problem.  RuntimeFault detail is null : " + ex.getMessage() );
         }
         throw ex;

      } catch ( RemoteException re ) {
         logger.error( "Invalid argument when registering plugin", re );
         throw re;
      } catch ( MalformedURLException me ) {
         logger.error( "Invalid argument when registering plugin", me );
         throw me;
      } catch ( Exception e ) {
         logger.error( "Invalid argument when registering plugin", e );
         throw e;
      }
   }

   /**
    * Assembles the Extension from the web application's manifest: vendor, title and version come
    * from Version, the title serves as both label and summary, and the client and server entries
    * share one zip URL. Requires pluginUrl to be set.
    */
   private Extension buildWebClientExtension( final String key ) throws IOException {
      ServletContext application = this.getServletConfig().getServletContext();
      
      
      InputStream inputStream = application.getResourceAsStream( "/META-INF/MANIFEST.MF" );
      
      Version version = new Version( inputStream );
      logger.info( "Registering version: " + version.getVersion() );
      
      ExtensionClientInfo eci = new ExtensionClientInfo();
      eci.setCompany( version.getVendor() );

      Description desc = new Description();
      desc.setLabel( version.getTitle() );
      desc.setSummary( version.getTitle() );
      eci.setDescription( desc );
      eci.setVersion( version.getVersion() );
      eci.setType( ApplicationConstants.VSPHERE_CLIENT_SERENITY );

      // plugin zip lives next to the plugin URL
      String metroclusterZipAddress = pluginUrl.substring( 0, pluginUrl.lastIndexOf( "/" ) + 1 ) + ApplicationConstants.ZIP_FILE_NAME;
      logger.debug( "MCPV address is " + metroclusterZipAddress );
      // The zip URL keeps everything up to and including the last slash of pluginUrl, so a plugin
      // URL ending in '/app/plugin' yields '/app/' followed by the zip file name.
      eci.setUrl( metroclusterZipAddress );

      ExtensionServerInfo esi = new ExtensionServerInfo();
      esi.setCompany( version.getVendor() );
      esi.setDescription( desc );
      esi.setType( ApplicationConstants.VSPHERE_CLIENT_SERENITY );
      esi.setAdminEmail( new String[] { "root@localhost" } );
      esi.setUrl( metroclusterZipAddress );
      URL url = new URL(metroclusterZipAddress);
      logger.debug( "MCPV port is " + url.getPort() + " with host " + url.getHost());
      // The thumbprint comes from the certificate served at the zip URL's own host and port; if
      // the handshake fails it is an empty string and registration still proceeds.
      String serverThumbprint = getSSLThumbPrint( url.getHost(), url.getPort(), ApplicationConstants.SSL_ALGORITHM_NAME );
      esi.setServerThumbprint( serverThumbprint );


      Extension plugin = new Extension();
      plugin.setDescription( desc );
      plugin.setKey( key );
      plugin.setVersion( version.getVersion() );
      plugin.setCompany( version.getVendor() );
      plugin.setSubjectName( ApplicationConstants.VCENTER_SERVER_EXTENSIBILITY );
      plugin.setServer( new ExtensionServerInfo[] { esi } );
      plugin.setClient( new ExtensionClientInfo[] { eci } );
      plugin.setLastHeartbeatTime( Calendar.getInstance() );
      buildPrivileges( plugin, key, version );

      return plugin;
   }

   /**
    * Hashes the certificate's DER encoding with the named algorithm and renders the digest as
    * lowercase hex byte pairs joined by colons, so bytes 0xAB and 0x01 become 'ab:01'.
    */
   private String getThumbPrint( final X509Certificate cert, final String algorithm )
            throws NoSuchAlgorithmException, CertificateEncodingException {
      MessageDigest md = MessageDigest.getInstance( algorithm );
      byte[] der = cert.getEncoded();
      md.update( der );
      byte[] digest = md.digest();
      // Object to format digest (bytes) in to a hex string.
      char[] hexChars = Hex.encodeHex( digest );
      StringBuffer hexStringBuffer = new StringBuffer();
      // Format the hex chars as colon-separated byte pairs.
      for ( int i = 0; i < hexChars.length; i = i + 2 ) {
         hexStringBuffer.append( hexChars[i] );
         hexStringBuffer.append( hexChars[i + 1] );
         // No colon follows the last pair: a 20-byte digest gives 40 hex chars, 20 pairs and 19
         // colons.
         if ( ( i < hexChars.length - 2 ) ) {
            hexStringBuffer.append( ":" );
         }
      }
      return hexStringBuffer.toString();
   }

   /**
    * Opens a TLS connection, takes the first peer certificate, which is the server's own, and
    * returns its thumbprint. Each listed failure is logged and yields an empty string instead of
    * propagating.
    */
   private String getSSLThumbPrint( final String host, final int port, final String algorithm ) {
      try {
         
         EasySSLProtocolSocketFactory sslFactory = new EasySSLProtocolSocketFactory();
         final SSLSocket socket = (SSLSocket) sslFactory.createSocket( host, port );
         socket.startHandshake();
         SSLSession session = socket.getSession();
         Certificate[] servercerts = session.getPeerCertificates();
         socket.close();
         return getThumbPrint( (X509Certificate) servercerts[0], algorithm );
      } catch ( UnknownHostException e ) {
         logger.error( "UnknownHostException while getting SSL ThumbPrint ", e );
      } catch ( IOException e ) {
         logger.error( "IOException while getting SSL ThumbPrint ", e );
      } catch ( CertificateEncodingException e ) {
         logger.error( "CertificateEncodingException while getting SSL ThumbPrint ", e );
      } catch ( NoSuchAlgorithmException e ) {
         logger.error( "NoSuchAlgorithmException while getting SSL ThumbPrint ", e );
      }
      return "";
   }

   /**
    * Replaces the last path segment of the request URL with /plugin, so a request to '/app/reg'
    * gives '/app/plugin'; getRequestURL carries no query string.
    */
   private String buildPluginUrl( final HttpServletRequest req ) {
      StringBuffer reqURL = req.getRequestURL();
      return reqURL.substring( 0, reqURL.lastIndexOf( "/" ) ) + PLUGIN_PATH;
   }

   /**
    * Declares one resource module 'auth' in locale 'en' whose key/value data names the privilege
    * group and each PrivId, plus one privilege entry per PrivId in the MCPV group. With n PrivId
    * values this gives 2n + 2 pairs and n privileges.
    */
   private void buildPrivileges( final Extension plugin, final String key, final Version version ) {
      ExtensionResourceInfo authResourceInfos = new ExtensionResourceInfo();
      authResourceInfos.setLocale( "en" );
      authResourceInfos.setModule( "auth" );

      List<KeyValue> pairs = new ArrayList<KeyValue>();
      List<ExtensionPrivilegeInfo> epis = new ArrayList<ExtensionPrivilegeInfo>();
      setPrivInfo( PrivId.MCPV_PRIV_GROUP, version.getTitle(), version.getTitle(), pairs );

      for ( PrivId priv : PrivId.values() ) {
         setPrivInfo( priv.getId(), priv.getLabel(), priv.getSummary(), pairs );
         setPrivExtInfo( priv.getId(), PrivId.MCPV_PRIV_GROUP, epis );
      }

      authResourceInfos.setData( pairs.toArray( new KeyValue[pairs.size()] ) );
      plugin.setResourceList( new ExtensionResourceInfo[] { authResourceInfos } );

      plugin.setPrivilegeList( epis.toArray( new ExtensionPrivilegeInfo[epis.size()] ) );
   }

   /**
    * Adds two localisation entries keyed privilege.<id>.label and privilege.<id>.summary.
    */
   private static void setPrivInfo( final String id, final String label, final String summary, final List<KeyValue> pairs ) {
      KeyValue kv = new KeyValue();
      kv.setKey( "privilege." + id + ".label" );
      kv.setValue( label );
      pairs.add( kv );

      kv = new KeyValue();
      kv.setKey( "privilege." + id + ".summary" );
      kv.setValue( summary );
      pairs.add( kv );
   }

   private static void setPrivExtInfo( final String id, final String group, final List<ExtensionPrivilegeInfo> epis ) {
      ExtensionPrivilegeInfo epi = new ExtensionPrivilegeInfo();
      epi.setPrivID( id );
      epi.setPrivGroupName( group );
      epis.add( epi );
   }

   /**
    * Matches existing roles by exact name: in remove mode each match is deleted, otherwise its
    * privileges are overwritten and it is marked found. AlreadyExists and RemoveFailed faults for
    * a single role are logged and the scan continues. In add mode any of the three roles not seen
    * is created afterwards, so repeated registration leaves one role of each name.
    */
   private static void authRoles( final ServiceInstance si, final boolean remove ) throws Exception {
      // The privilege sets nest: read-only has MCP_ACCESS_PRIVID alone, operator adds
      // MCP_EVAC_PRIVID, MCP_FAILOVER_PRIVID and three built-in vSphere privileges, and admin has
      // everything in operator plus MCP_CONFIG_PRIVID.
      String[] roPrivs = { PrivId.MCP_ACCESS_PRIVID.getId()  };
      String[] operPrivs = { PrivId.MCP_ACCESS_PRIVID.getId(), PrivId.MCP_EVAC_PRIVID.getId(), PrivId.MCP_FAILOVER_PRIVID.getId(),
    		               "Host.Inventory.EditCluster",
    		               "Host.Config.Maintenance",
                           "Global.CancelTask",
   };
      String[] adminPrivs = { PrivId.MCP_ACCESS_PRIVID.getId(), PrivId.MCP_EVAC_PRIVID.getId(), PrivId.MCP_FAILOVER_PRIVID.getId(), PrivId.MCP_CONFIG_PRIVID.getId(),
    		               "Host.Inventory.EditCluster",
    		               "Host.Config.Maintenance",
		               "Global.CancelTask",
   };
      boolean readOnlyFound = false;
      boolean operFound = false;
      boolean adminFound = false;
      AuthorizationManager am = si.getAuthorizationManager();
      for ( AuthorizationRole ar : am.getRoleList() ) {

     
        try {
          
            if ( ar.name.equals( ApplicationConstants.MCPV_READ_ONLY_ROLE ) ) {
               if ( remove ) {
                  am.removeAuthorizationRole( ar.roleId, false );
               } else {
                  am.updateAuthorizationRole( ar.roleId, ApplicationConstants.MCPV_READ_ONLY_ROLE, roPrivs );
                  readOnlyFound = true;
               }
            } else if ( ar.name.equals( ApplicationConstants.MCPV_OPERATOR_ROLE ) ) {
               if ( remove ) {
                  am.removeAuthorizationRole( ar.roleId, false );
                     } else {
                  am.updateAuthorizationRole( ar.roleId, ApplicationConstants.MCPV_OPERATOR_ROLE, operPrivs );
                  operFound = true;
                     }
            } else if ( ar.name.equals( ApplicationConstants.MCPV_ADMIN_ROLE ) ) {
               if ( remove ) {
                  am.removeAuthorizationRole( ar.roleId, false );
                     } else {
                  am.updateAuthorizationRole( ar.roleId, ApplicationConstants.MCPV_ADMIN_ROLE, adminPrivs );
                  adminFound = true;
                     }
            }
         } catch ( AlreadyExists e ) {
            logger.error(e);
         } catch ( RemoveFailed r ) { 
          	logger.error("Error in removing role: " + r.toString());
         }
      }

      // Removal ends here; the creation step below applies only to registration.
      if ( remove ) {
         return;
      }

      if ( !readOnlyFound ) {
         am.addAuthorizationRole( ApplicationConstants.MCPV_READ_ONLY_ROLE, roPrivs );
      }
      if ( !operFound ) {
         am.addAuthorizationRole( ApplicationConstants.MCPV_OPERATOR_ROLE, operPrivs );
      }
      if ( !adminFound ) {
         am.addAuthorizationRole( ApplicationConstants.MCPV_ADMIN_ROLE, adminPrivs );
      }

   }
}
