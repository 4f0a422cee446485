/*
 * Parses a command word and its arguments, then does one of two things: it generates a key store
 * and records it in the server properties file, or it sends the command as a GET request to a
 * plug-in server URL and prints the response body. A single static instance handles every call.
 * The isExit flag decides whether exitSystem ends the process. setupSSL must run before a
 * connection is opened because it replaces process-wide HTTPS defaults.
 */
package com.soltevo.mcpv.util;

import com.soltevo.mcpv.embed.JettyServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.util.security.Password;

/**
 * Command-line client for registering, testing and managing the MCP plug-in.
 * 
 */

public class Main
{
	private static final String TEST_USE = "Usage: test <plgServerUrl> <vcServer> <username> [<password>]";
	private static final String REG_USE = "Usage: register <plgServerUrl> <vcServer> <username> [<password>]";
	private static final String UNREG_USE = "Usage: unregister <plgServerUrl> <vcServer> <username> [<password>]";
	private static final String VERSION_USE = "Usage: version <plgServerUrl> <vcServer> <username> [<password>]";
	private static final String KEYSTORE_USE = "Usage: keystore <installDir> <plgServer> [<keystore-file>] [<password>]";
	private static final String UNREG_ALL_USE = "Usage: unregisterAll <plgServerUrl>";
	/**
	 * Accepted command words, filled by the static block; contains is case-sensitive, and the
	 * initial capacity of 4 simply grows to hold the six entries.
	 */
	private static final Set<String> validCmds = new HashSet<String>(4);
	private static final String DEFAULT_KEYPASS = "MetroCluster";
	private static final String DEFAULT_KEYSTORE = "keystore";
	
	// Flag to denote whether or not to run System.exit after cmd ends.
	protected boolean isExit = true;

	/**
	 * Shared instance that main delegates to; the protected members isExit, executeCmd and getFile
	 * let a subclass change exit and file-location behaviour.
	 */
	private static Main mcpv = new Main();
	
	static
	{
		validCmds.add("test");
		validCmds.add("register");
		validCmds.add("unregister");
		validCmds.add("version");
		validCmds.add("keystore");
		validCmds.add("unregisterAll");
	}
	
	public static void main(String[] args) throws Exception
	{
		mcpv.executeCmd(args);
	}
	
	/**
	 * Ends the JVM with the given status only while isExit is true; otherwise it returns to the
	 * caller.
	 */
	private void exitSystem(int status)
	{
		if (isExit)
		{
			System.exit(status);
		}
	}
	
	/**
	 * Argument counts depend on the command: unregisterAll needs 2, keystore at least 3, and the
	 * others at least 4, with an optional fifth argument as password that defaults to an empty
	 * string.
	 */
	protected void executeCmd(String[] args) throws Exception 
	{	    
		if (args.length <= 0) usage(null);
		
		String cmd = args[0];
		
		if (!validCmds.contains(cmd))
		{
			usage("Invalid command: " + cmd);
		}
		
		if (cmd.equalsIgnoreCase("unregisterAll"))
		{
			if (args.length < 2)
			{
				usage(cmd + ", Incorrect number of arguments: " + args.length);
			}
			
			unregisterAll(args[1]);
			
			return;
		}
		else if (cmd.equals("keystore"))
		{
			if (args.length < 3)
			{
				usage(cmd + ", Incorrect number of arguments: " + args.length);
			}
			String installDir = args[1];
			String plgServer = args[2];
			// Key store name and password fall back to the defaults when the fourth and fifth
			// arguments are absent; for example, "keystore <dir> <host>" uses both defaults.
			String keyStore = DEFAULT_KEYSTORE;
			if (args.length > 3)
			{
				keyStore = args[3];
			}
			String keyPass = DEFAULT_KEYPASS;
			if (args.length > 4)
			{
				keyPass = args[4];
			}
			
			createKeyStore(installDir, keyStore, keyPass, plgServer);
			
			// The existing properties file is read (or starts empty if missing), the two key store
			// entries are added, and the whole set is written back, so keys such as port survive.
			File propsFile = new File(installDir, JettyServer.PROP_FILE);
			Properties properties = loadProperties(propsFile);
			properties.put(JettyServer.KEYSTORE_PROP, keyStore);
			properties.put(JettyServer.KEYSTORE_PASS_PROP, Password.obfuscate(keyPass));
			saveProperties(propsFile, properties);
			
			exitSystem(0);
			return;
		}
		
		if (args.length < 4)
		{
			usage(cmd + ", Incorrect number of arguments: " + args.length);
		}
		
		String regServer = args[1];
		String vcServer = args[2];
		String uname = args[3];
		String passwd = args.length > 4 ? args[4] : "";
		
		setupSSL(regServer);
		
		// Parameter values are URL-encoded as UTF-8 (for example "vc 1" becomes "vc+1"); cmd is
		// left as is because it already matched a fixed word.
		String query = "?cmd=" + cmd + "&vcserver=" + URLEncoder.encode(vcServer, "UTF-8")
				+ "&username=" + URLEncoder.encode(uname, "UTF-8");
		if (passwd != null)
		{
			query += "&password=" + URLEncoder.encode(passwd, "UTF-8");
		} 
		
		if (regServer.endsWith("/"))
		{
			regServer = regServer.substring(0, regServer.length()-1);
		}
		
		URL url = new URL(regServer + query);
		
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// getResponseCode sends the request; only status 200 counts as success, and any other
		// status prints the error body to stderr and exits with -1.
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK)
		{
			writeResponse(System.out, connection);
			exitSystem(0);
		}
		else
		{
			System.err.println("MCPV command: '" + cmd + "' failed.");
			writeError(System.err, connection);
			exitSystem(-1);	
		}
	}
	
    /**
     * Changes nothing unless the URL scheme is https; then it sets the default socket factory and
     * hostname verifier on HttpsURLConnection, which affects every later HTTPS connection in this
     * JVM. A malformed URL throws here before any request is made.
     */
    private void setupSSL(String regServer) throws Exception
	{
		URL url = new URL(regServer);
		if (url.getProtocol().equals("https"))
		{
			// Create a trust manager that does not validate certificate chains
			TrustManager[] trustAllCerts = new TrustManager[] 
			{ 
				new X509TrustManager() 
				{
					public X509Certificate[] getAcceptedIssuers() 
					{
						return new X509Certificate[0];
					}
					
					public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException
					{
					}
					
					public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException 
					{
					}
				}
			};
		    		
    		// Install the all-trusting trust manager
    		SSLContext sc = SSLContext.getInstance("SSL");
    		sc.init(null, trustAllCerts, new SecureRandom());
    		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    		
    		// Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier() 
            {
            	public boolean verify(String hostname, SSLSession session)
            	{
            	    return true;
            	}
            };
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        }
	}
	
	/**
	 * Follows the same request flow as executeCmd but with a fixed query and no credentials; on
	 * success it returns without calling exitSystem. setupSSL sits outside the try, so its
	 * exceptions reach the caller instead of the handlers below.
	 */
	private void unregisterAll(String regServer) throws Exception 
	{
		
		setupSSL(regServer);
		String query = "?cmd=unregisterAll";
		if (regServer.endsWith("/"))
		{
			regServer = regServer.substring(0, regServer.length()-1);
		}
		
		try
		{
			URL url = new URL(regServer + query);
			
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK)
			{
				writeResponse(System.out, connection);
			}
			else
			{
				System.err.println("MCPV command: 'unregisterAll' failed.");
				writeError(System.err, connection);
				exitSystem(-1);
			}		    
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			exitSystem(-1);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			exitSystem(-1);
		}
	}
	
	/**
	 * A missing file yields empty properties so the keystore command can create the file; other
	 * read errors propagate to the caller.
	 */
	private Properties loadProperties(File file) throws IOException
	{
		Properties props = new Properties();
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			// a missing file yields empty properties
		}
		
		if (fis != null)
		{
			props.load(fis);
			fis.close();
		}
		
		return props;
	}
	
	/**
	 * Replaces the entire file; Properties.store writes a date comment line even with a null
	 * comment.
	 */
	private void saveProperties(File file, Properties props) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(file);
		props.store(fos, null);
		fos.close();
	}
	
	/**
	 * Copies the response body line by line; println writes the platform line separator in place
	 * of the original line endings.
	 */
	private void writeResponse(PrintStream ps, HttpURLConnection connection) throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    String line;
	    while ((line = br.readLine()) != null) 
	    {
	    	ps.println(line);
	    }
	    br.close();
	}

	private void writeError(PrintStream ps, HttpURLConnection connection) throws IOException
	{
		// getErrorStream returns null when the server sent no error body, in which case nothing is
		// printed.
		InputStream error = connection.getErrorStream();
		if (error == null)
		{
			return;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(error));
	    String line;
	    while ((line = br.readLine()) != null) 
	    {
	    	ps.println(line);
	    }
	}

	/**
	 * Prints the optional message and then all six usage lines to stderr before exiting with -1.
	 */
	private void usage(String msg) 
	{
		if (msg != null)
		{
			System.err.println(msg);
		}
		
		System.err.println(TEST_USE);
		System.err.println(REG_USE);
		System.err.println(UNREG_USE);
		System.err.println(UNREG_ALL_USE);
		System.err.println(VERSION_USE);
		System.err.println(KEYSTORE_USE);		
		
		exitSystem(-1);
	}
	
	/**
	 * Protected so a subclass can redirect where the key store file is looked up and created.
	 */
	protected File getFile(String installDir, String keyStore)
	{
		return new File(installDir, keyStore);
	}
	
	/**
	 * Returns without running anything if the file already exists. Otherwise it runs keytool from
	 * installDir/jre/bin with a 2048-bit RSA key pair, the server name as CN, and the same
	 * password for store and key. exec returns at once; this method does not wait for keytool or
	 * read its output.
	 */
	private void createKeyStore(String installDir, String keyStore, 
			String keyPass, String server) throws IOException
	{
		File store = getFile(installDir, keyStore);
		if (store.exists())
		{
			System.err.println(store + " exists.  Not creating a new one.");
			return;
		}
		File keyToolPath = new File(installDir, "/jre/bin/keytool.exe");
		
		String keyCommand = keyToolPath.getAbsolutePath() + 
			" -genkeypair -alias NetAppMCP -keyalg RSA -keysize 2048 -dname \"CN=" +
			server + ", OU=RRE, O=NetApp, L=RTP, S=NC, C=US," +
			" EMAILADDRESS=root@localhost\" -validity 9999 -storepass " + 
			keyPass + " -keypass " + keyPass + " -keystore " +
			"\"" + store.getAbsolutePath() + "\"";
		
		Runtime.getRuntime().exec(keyCommand);
	}
}
