/*
 * A stand-in for a vCenter server: a plain stand-in, not a vCenter server and not a rebuild of
 * one. It answers, over HTTPS and HTTP at /sdk, the few vim25 SOAP calls the plug-in's code makes
 * through vijava, from an in-memory inventory read at start from a plain data file
 * (stubs/standins/data/vcenter.properties), and prints one line for each change it makes.
 */
package com.soltevo.mcpv.standin.vcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim25.ClusterConfigSpec;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.ws.XmlGen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The vCenter stand-in: {@code VCenterStandIn <dataFile> <httpsPort> <httpPort> [--host <address>]
 * [--version <version>]}, or {@link #start} from a test. The session rides on a
 * vmware_soap_session cookie, set on the first reply to a request without a known one; Login binds
 * a user to it. The HTTPS key is self-signed, made once per JVM with the JDK's keytool.
 */
public final class VCenterStandIn {
    private static final String COOKIE = "vmware_soap_session";
    private static final Pattern COOKIE_VALUE = Pattern.compile(COOKIE + "=\"?([^\";]+)");
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<soapenv:Envelope xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\""
        + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";
    private static final String ENVELOPE_END = "</soapenv:Body></soapenv:Envelope>";
    private static final char[] KEY_PASS = "standin".toCharArray();
    private static SSLContext sslContext;

    private final List<String> changes = Collections.synchronizedList(new ArrayList<String>());
    private final Inventory inventory;
    /** Sessions by cookie value; the user's session once logged in, else null. */
    private final Map<String, UserSession> sessions = new HashMap<String, UserSession>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpsServer https;
    private final HttpServer http;

    private VCenterStandIn(File dataFile, String host, int httpsPort, int httpPort, String version) throws Exception {
        inventory = new Inventory(dataFile, version, changes);
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                VCenterStandIn.this.handle(exchange);
            }
        };
        https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        for (HttpServer server : new HttpServer[] { https, http }) {
            server.createContext("/sdk", handler);
            server.setExecutor(executor);
            server.start();
        }
    }

    /**
     * Starts the stand-in on the given address and ports (0 picks free ones), with the data
     * file's about version, or the given one when not null (e.g. "5.1.0").
     */
    public static VCenterStandIn start(File dataFile, String bindAddress, int httpsPort, int httpPort, String version) throws Exception {
        return new VCenterStandIn(dataFile, bindAddress, httpsPort, httpPort, version);
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    /** The change lines printed so far, in order. */
    public List<String> changes() {
        synchronized (changes) {
            return new ArrayList<String>(changes);
        }
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        String host = "0.0.0.0";
        String version = null;
        List<String> rest = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--host") && i + 1 < args.length) {
                host = args[++i];
            } else if (args[i].equals("--version") && i + 1 < args.length) {
                version = args[++i];
            } else {
                rest.add(args[i]);
            }
        }
        if (rest.size() != 3) {
            System.err.println("Usage: VCenterStandIn <dataFile> <httpsPort> <httpPort> [--host <address>] [--version <version>]");
            System.exit(2);
        }
        VCenterStandIn standIn = start(new File(rest.get(0)), host, Integer.parseInt(rest.get(1)), Integer.parseInt(rest.get(2)), version);
        System.out.println("vCenter stand-in (a plain stand-in, not a vCenter server), version " + standIn.inventory.about.getVersion()
                           + ": https://" + host + ":" + standIn.getHttpsPort() + "/sdk and http://" + host + ":"
                           + standIn.getHttpPort() + "/sdk. One line follows for each change; stop with Ctrl-C.");
    }

    /** vijava's own serialization of a value: an empty string for null. */
    static String xml(String tag, String type, Object value) {
        return XmlGen.toXML(tag, type, value);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Element body = new SAXReader().read(exchange.getRequestBody()).getRootElement().element("Body");
            Element call = (Element) body.elements().get(0);
            synchronized (this) {
                String session = session(exchange);
                try {
                    reply = "<" + call.getName() + "Response xmlns=\"urn:vim25\">" + call(session, call) + "</" + call.getName() + "Response>";
                } catch (Fault fault) {
                    status = 500;
                    reply = fault.toXml();
                }
            }
        } catch (Exception e) {
            status = 500;
            reply = new Fault(null, String.valueOf(e), "").toXml();
        }
        byte[] bytes = (ENVELOPE + reply + ENVELOPE_END).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The request's session, a new one (sent as a cookie) when it names no known session. */
    private String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher m = COOKIE_VALUE.matcher(cookie == null ? "" : cookie);
        if (m.find() && sessions.containsKey(m.group(1))) {
            return m.group(1);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, null);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=\"" + session + "\"; Path=/; HttpOnly");
        return session;
    }

    /** Answers one call; returns the inner XML of its response element. */
    private String call(String session, Element call) throws Exception {
        String name = call.getName();
        UserSession user = sessions.get(session);
        ManagedObjectReference self = (ManagedObjectReference) arg(call, "_this", "ManagedObjectReference");
        if (name.equals("RetrieveServiceContent")) {
            return xml("returnval", "ServiceContent", serviceContent());
        } else if (name.equals("Login")) {
            inventory.login(call.elementText("userName"), call.elementText("password"));
            user = new UserSession();
            user.setKey(UUID.randomUUID().toString());
            user.setUserName(call.elementText("userName"));
            user.setFullName(user.getUserName());
            user.setLoginTime(Calendar.getInstance());
            user.setLastActiveTime(user.getLoginTime());
            user.setLocale("en");
            user.setMessageLocale("en");
            sessions.put(session, user);
            return xml("returnval", "UserSession", user);
        } else if (name.equals("RetrieveProperties")) {
            return retrieveProperties(user, (PropertyFilterSpec[]) arg(call, "specSet", "PropertyFilterSpec[]"));
        } else if (user == null) {
            throw notAuthenticated();
        } else if (name.equals("Logout")) {
            sessions.remove(session);
        } else if (name.equals("FindExtension")) {
            return xml("returnval", "Extension", inventory.findExtension(call.elementText("extensionKey")));
        } else if (name.equals("RegisterExtension")) {
            inventory.checkPrivilege(user.getUserName(), "Extension.Register");
            inventory.registerExtension((Extension) arg(call, "extension", "Extension"));
        } else if (name.equals("UpdateExtension")) {
            inventory.updateExtension((Extension) arg(call, "extension", "Extension"));
        } else if (name.equals("UnregisterExtension")) {
            inventory.unregisterExtension(call.elementText("extensionKey"));
        } else if (name.equals("AddAuthorizationRole")) {
            return "<returnval>" + inventory.addRole(call.elementText("name"), (String[]) arg(call, "privIds", "String[]")) + "</returnval>";
        } else if (name.equals("UpdateAuthorizationRole")) {
            inventory.updateRole(Integer.parseInt(call.elementText("roleId")), call.elementText("newName"),
                                 (String[]) arg(call, "privIds", "String[]"));
        } else if (name.equals("RemoveAuthorizationRole")) {
            inventory.removeRole(Integer.parseInt(call.elementText("roleId")));
        } else if (name.equals("ReconfigureCluster_Task")) {
            return xml("returnval", "ManagedObjectReference", inventory.reconfigureCluster(self,
                       (ClusterConfigSpec) arg(call, "spec", "ClusterConfigSpec"), Boolean.parseBoolean(call.elementText("modify"))));
        } else if (name.equals("EnterMaintenanceMode_Task")) {
            return xml("returnval", "ManagedObjectReference", inventory.enterMaintenanceMode(self));
        } else {
            // Any vim25 method not matched above gets a fault here, where vCenter would answer it.
            throw new Fault(null, "The vCenter stand-in does not answer " + name, "");
        }
        return "";
    }

    private ServiceContent serviceContent() {
        // Only the root folder, the about info and four manager references are set; a vCenter
        // ServiceContent also names other managers, such as the task manager, search index and
        // view manager, which stay null here.
        ServiceContent content = new ServiceContent();
        content.setRootFolder(Inventory.mor("Folder", "group-d1"));
        content.setPropertyCollector(Inventory.mor("PropertyCollector", "propertyCollector"));
        content.setAbout(inventory.about);
        content.setSessionManager(Inventory.mor("SessionManager", "SessionManager"));
        content.setAuthorizationManager(Inventory.mor("AuthorizationManager", "AuthorizationManager"));
        content.setExtensionManager(Inventory.mor("ExtensionManager", "ExtensionManager"));
        return content;
    }

    /**
     * One ObjectContent per object asked for, with a property for each asked path that is set.
     * Only currentSession may be read before Login.
     */
    private String retrieveProperties(UserSession user, PropertyFilterSpec[] specs) throws Exception {
        StringBuilder xml = new StringBuilder();
        for (PropertyFilterSpec spec : specs) {
            for (ObjectSpec objectSpec : spec.getObjectSet()) {
                ManagedObjectReference mor = objectSpec.getObj();
                xml.append("<returnval>").append(xml("obj", "ManagedObjectReference", mor));
                for (PropertySpec propertySpec : spec.getPropSet()) {
                    // A PropertySpec with all set to true and no paths yields no properties here,
                    // whereas vCenter returns every property of the type for it.
                    if (!propertySpec.getType().equals(mor.getType()) || propertySpec.getPathSet() == null) {
                        continue;
                    }
                    for (String path : propertySpec.getPathSet()) {
                        if (user == null && !path.equals("currentSession")) {
                            throw notAuthenticated();
                        }
                        Object value = inventory.property(mor, path, user);
                        if (value instanceof Enum) {
                            xml.append("<propSet><name>").append(path).append("</name><val xsi:type=\"")
                               .append(value.getClass().getSimpleName()).append("\">").append(value).append("</val></propSet>");
                        } else if (value != null) {
                            DynamicProperty property = new DynamicProperty();
                            property.setName(path);
                            property.setVal(value.getClass().isArray() ? arrayOf(value) : value);
                            xml.append(xml("propSet", "DynamicProperty", property));
                        }
                    }
                }
                xml.append("</returnval>");
            }
        }
        return xml.toString();
    }

    /** An array as the ArrayOfXxx object it travels as in a property value. */
    private static Object arrayOf(Object array) throws Exception {
        Class<?> item = array.getClass().getComponentType();
        String name = item.isPrimitive() ? Character.toUpperCase(item.getName().charAt(0)) + item.getName().substring(1)
                    : item.getSimpleName();
        Object wrapper = Class.forName("com.vmware.vim25.ArrayOf" + name).newInstance();
        wrapper.getClass().getDeclaredFields()[0].set(wrapper, array);
        return wrapper;
    }

    /** A call's argument parsed by vijava into its vim25 type; null when absent. */
    private static Object arg(Element call, String name, String type) throws Exception {
        Element wrapper = DocumentHelper.createElement("arg");
        for (Object element : call.elements(name)) {
            wrapper.add(((Element) element).createCopy());
        }
        return XmlGen.fromXML(type, wrapper);
    }

    private static Fault notAuthenticated() {
        return new Fault("NotAuthenticated", "The session is not authenticated.", "");
    }

    private static synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            File store = File.createTempFile("vcenter-standin", ".jks");
            store.delete();
            try {
                String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
                Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "vcenter", "-keyalg", "RSA", "-keysize", "2048",
                                                     "-dname", "CN=vCenter stand-in", "-validity", "3650", "-storetype", "JKS",
                                                     "-keystore", store.getPath(), "-storepass", new String(KEY_PASS),
                                                     "-keypass", new String(KEY_PASS)).redirectErrorStream(true).start();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                InputStream in = process.getInputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    output.write(buffer, 0, n);
                }
                if (process.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
                KeyStore keyStore = KeyStore.getInstance("JKS");
                InputStream storeIn = new FileInputStream(store);
                try {
                    keyStore.load(storeIn, KEY_PASS);
                } finally {
                    storeIn.close();
                }
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(keyStore, KEY_PASS);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keys.getKeyManagers(), null, null);
                sslContext = context;
            } finally {
                store.delete();
            }
        }
        return sslContext;
    }
}
