/*
 * Stand-in for the ZAPI client library (package netapp.manage), which no registry serves:
 * a small replacement written from its callers in this project.
 */
package netapp.manage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A storage controller reached over ZAPI: each call is an XML document POSTed over HTTP, or
 * HTTPS with transport type 2, with Basic authentication.
 */
public class NaServer {
    /** Path of the ZAPI servlet on the controller. */
    public static final String SERVLET_PATH = "/servlets/netapp.servlets.admin.XMLrequest_filer";
    public static final int TRANSPORT_TYPE_HTTP = 1;
    public static final int TRANSPORT_TYPE_HTTPS = 2;

    private final InetAddress address;
    private final int majorVersion;
    private final int minorVersion;
    private int port = 80;
    private int transportType = TRANSPORT_TYPE_HTTP;
    private String user;
    private String password;
    private String vfiler;

    public NaServer(InetAddress address, int majorVersion, int minorVersion) {
        this.address = address;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public NaServer(String host) throws UnknownHostException {
        this(InetAddress.getByName(host), 1, 7);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTransportType(int transportType) {
        // Any value is stored as given, and the port is not changed. The library's
        // setTransportType also moves the port, to 443 for HTTPS and 80 for HTTP. So HTTPS with
        // this stub still goes to port 80 unless setPort is called.
        this.transportType = transportType;
    }

    /** Only the XML style is spoken, so the style setting changes nothing. */
    public void setStyle(int style) {
    }

    /** Only the controller's own server type is spoken, so this setting changes nothing. */
    public void setServerType(int serverType) {
    }

    public void setAdminUser(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Sends the following calls to the named vfiler; null sends them to the controller itself. */
    public void setVfilerTunneling(String vfiler) {
        this.vfiler = vfiler;
    }

    /**
     * Sends the API element and returns the results element of the reply.
     */
    public NaElement invokeElem(NaElement api) throws NaAuthenticationException,
            NaAPIFailedException, NaProtocolException, IOException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        body.append("<netapp version=\"").append(majorVersion).append('.').append(minorVersion)
            .append("\" xmlns=\"http://www.netapp.com/filer/admin\"");
        if (vfiler != null) {
            body.append(" vfiler=\"").append(vfiler.replace("&", "&amp;").replace("\"", "&quot;")).append('"');
        }
        body.append('>').append(api.toEncodedString()).append("</netapp>");

        HttpURLConnection conn = open();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"UTF-8\"");
        // Credentials are sent whenever setAdminUser has been called, because setStyle is ignored
        // in this stub. In the library, the hosts-equiv style sends no Basic credentials.
        if (user != null) {
            String credentials = user + ":" + (password == null ? "" : password);
            conn.setRequestProperty("Authorization",
                "Basic " + Base64.encodeBase64String(credentials.getBytes("UTF-8")).trim());
        }
        int status;
        byte[] reply;
        try {
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new NaAuthenticationException("Authorization failed");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new NaProtocolException("Server returned HTTP " + status);
            }
            reply = IOUtils.toByteArray(conn.getInputStream());
        } catch (SSLException e) {
            throw new NaCertificateException(e.getMessage());
        } finally {
            conn.disconnect();
        }
        return parseResults(reply);
    }

    private HttpURLConnection open() throws IOException {
        String host = address.getHostAddress();
        if (address instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        boolean https = transportType == TRANSPORT_TYPE_HTTPS;
        // Every call goes to SERVLET_PATH because setServerType is ignored in this stub. In the
        // library, a DFM server type selects a different servlet path.
        URL url = new URL(https ? "https" : "http", host, port, SERVLET_PATH);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(120000);
        if (https) {
            HttpsURLConnection sconn = (HttpsURLConnection) conn;
            sconn.setSSLSocketFactory(trustAll().getSocketFactory());
            sconn.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
        return conn;
    }

    private static SSLContext trustAll() throws IOException {
        TrustManager tm = new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { tm }, new SecureRandom());
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static NaElement parseResults(byte[] reply) throws NaProtocolException, NaAPIFailedException {
        Element results = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
            Element root = doc.getDocumentElement();
            if ("netapp".equals(root.getLocalName())) {
                for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && "results".equals(n.getLocalName())) {
                        results = (Element) n;
                    }
                }
            }
        } catch (Exception e) {
            throw new NaProtocolException("Malformed reply: " + e.getMessage());
        }
        if (results == null) {
            throw new NaProtocolException("Malformed reply: no results element");
        }
        NaElement elem = NaElement.fromDom(results);
        if ("failed".equals(elem.getAttr("status"))) {
            int errno;
            try {
                errno = Integer.parseInt(elem.getAttr("errno"));
            } catch (NumberFormatException e) {
                errno = 0;
            }
            throw new NaAPIFailedException(errno, elem.getAttr("reason"));
        }
        return elem;
    }
}
