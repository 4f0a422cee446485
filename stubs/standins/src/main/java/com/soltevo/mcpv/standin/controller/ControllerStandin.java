/*
 * A plain stand-in for a partner pair of storage controllers: it plays both of them from a plain
 * data file shipped beside it (stubs/standins/data/controllers.properties), and it is no more than
 * that. Each controller answers ZAPI (XML over HTTP, Basic authentication) on port 80 of its own
 * loopback management address, as the plug-in and the ZAPI library replacement send it.
 */
package com.soltevo.mcpv.standin.controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import netapp.manage.NaElement;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Plays a partner pair of storage controllers over ZAPI. Usage:
 * <pre>
 * ControllerStandin [data file] [port]
 * </pre>
 * The data file defaults to stubs/standins/data/controllers.properties (run from the top folder),
 * the port to 80, as the plug-in always uses it.
 * Everything it prints (state changes, EMS events received) is also kept for the tests: see
 * {@link #getPrinted()} and {@link #getEvents()}.
 */
public final class ControllerStandin {
    /** Path of the ZAPI servlet on a controller. */
    public static final String SERVLET_PATH = "/servlets/netapp.servlets.admin.XMLrequest_filer";
    /** errno of an unknown API. */
    public static final int ERRNO_NO_API = 13005;
    /** errno of an API that fails (e.g. a takeover the pair is not ready for). */
    public static final int ERRNO_FAILED = 13001;

    private final String user;
    private final String password;
    private final List<Controller> controllers = new ArrayList<Controller>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private ExecutorService executor;

    /** One controller of the pair, with its state. */
    private static final class Controller {
        final String key;
        final String address;
        final String name;
        final String id;
        String state;
        Controller partner;
        final Map<String, String> interfaces = new LinkedHashMap<String, String>();
        final Map<String, Unit> vfilers = new LinkedHashMap<String, Unit>();

        Controller(String key, String address, String name, String id) {
            this.key = key;
            this.address = address;
            this.name = name;
            this.id = id;
        }
    }

    /** A vfiler unit: its addresses, exports and LUN serials. vfiler0 is the controller itself. */
    static final class Unit {
        final String name;
        String uuid;
        final List<String> addresses = new ArrayList<String>();
        final List<String> exports = new ArrayList<String>();
        final List<String> luns = new ArrayList<String>();

        Unit(String name) {
            this.name = name;
        }
    }

    private ControllerStandin(Properties data) {
        user = data.getProperty("user", "admin");
        password = data.getProperty("password", "secret");
        for (String key : list(data.getProperty("controllers", "a,b"))) {
            Controller c = new Controller(key, data.getProperty(key + ".address"),
                data.getProperty(key + ".name"), data.getProperty(key + ".id"));
            c.state = data.getProperty(key + ".state", "CONNECTED");
            for (String pair : list(data.getProperty(key + ".interfaces"))) {
                int colon = pair.indexOf(':');
                c.interfaces.put(pair.substring(0, colon), pair.substring(colon + 1));
            }
            Unit vfiler0 = unit(data, key, "vfiler0", key);
            for (String address : c.interfaces.values()) {
                vfiler0.addresses.add(address);
            }
            c.vfilers.put("vfiler0", vfiler0);
            for (String name : list(data.getProperty(key + ".vfilers"))) {
                c.vfilers.put(name, unit(data, key, name, key + ".vfiler." + name));
            }
            controllers.add(c);
        }
        if (controllers.size() != 2) {
            throw new IllegalArgumentException("the data file must name a pair of controllers");
        }
        controllers.get(0).partner = controllers.get(1);
        controllers.get(1).partner = controllers.get(0);
    }

    private static Unit unit(Properties data, String controllerKey, String name, String prefix) {
        Unit unit = new Unit(name);
        unit.uuid = data.getProperty(prefix + ".uuid", controllerKey + "-" + name);
        unit.addresses.addAll(list(data.getProperty(prefix + ".addresses")));
        unit.exports.addAll(list(data.getProperty(prefix + ".exports")));
        unit.luns.addAll(list(data.getProperty(prefix + ".luns")));
        return unit;
    }

    private static List<String> list(String text) {
        List<String> items = new ArrayList<String>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (item.trim().length() > 0) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /**
     * Starts both controllers from the data file, each on the given port of its management
     * address.
     */
    public static ControllerStandin start(File dataFile, int port) throws IOException {
        Properties data = new Properties();
        InputStream in = new FileInputStream(dataFile);
        try {
            data.load(in);
        } finally {
            in.close();
        }
        ControllerStandin standin = new ControllerStandin(data);
        standin.listen(port);
        return standin;
    }

    private void listen(int port) throws IOException {
        executor = Executors.newCachedThreadPool();
        try {
            for (final Controller c : controllers) {
                HttpServer server = HttpServer.create(new InetSocketAddress(c.address, port), 0);
                server.createContext("/", new HttpHandler() {
                    public void handle(HttpExchange exchange) throws IOException {
                        serve(c, exchange);
                    }
                });
                server.setExecutor(executor);
                server.start();
                servers.add(server);
                print(c.name + " (partner " + c.partner.name + ") answers ZAPI on http://" + c.address + ":"
                    + port + SERVLET_PATH + ", cf state " + c.state);
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    /** Stops both controllers. */
    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /** Every line printed so far. */
    public List<String> getPrinted() {
        synchronized (printed) {
            return new ArrayList<String>(printed);
        }
    }

    /** The EMS events received so far, one line each: "controller event-id: description". */
    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    /** The cf-status state of the named controller, e.g. CONNECTED or "TAKEN OVER". */
    public synchronized String getState(String name) {
        return controller(name).state;
    }

    /** Sets the state of the named controller, as if it had changed by itself. */
    public synchronized void setState(String name, String state) {
        changeState(controller(name), state);
    }

    private Controller controller(String name) {
        for (Controller c : controllers) {
            if (c.name.equals(name) || c.key.equals(name) || c.address.equals(name)) {
                return c;
            }
        }
        throw new IllegalArgumentException("no controller " + name);
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    private void changeState(Controller c, String state) {
        if (!state.equals(c.state)) {
            print(c.name + ": cf state " + c.state + " -> " + state);
            c.state = state;
        }
    }

    private void serve(Controller c, HttpExchange exchange) throws IOException {
        try {
            byte[] request = IOUtils.toByteArray(exchange.getRequestBody());
            if (!SERVLET_PATH.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, "text/plain", "Not found");
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", "Use POST");
            } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Administrator\"");
                reply(exchange, 401, "text/plain", "Authorization failed");
            } else {
                String results;
                try {
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(request)).getDocumentElement();
                    results = answer(c, root.getAttribute("vfiler"), firstElement(root)).toEncodedString();
                } catch (ApiFailure e) {
                    results = failed(e.errno, e.getMessage());
                } catch (Exception e) {
                    results = failed(ERRNO_FAILED, "Malformed request: " + e);
                }
                reply(exchange, 200, "text/xml; charset=\"UTF-8\"", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<netapp version=\"1.7\" xmlns=\"http://www.netapp.com/filer/admin\">" + results + "</netapp>");
            }
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
            StandardCharsets.UTF_8);
        return credentials.equals(user + ":" + password);
    }

    private static String failed(int errno, String reason) {
        NaElement results = new NaElement("results");
        results.setAttr("status", "failed");
        results.setAttr("errno", String.valueOf(errno));
        results.setAttr("reason", reason);
        return results.toEncodedString();
    }

    /** An API call that fails with the given errno. */
    private static final class ApiFailure extends Exception {
        private static final long serialVersionUID = 1L;
        final int errno;

        ApiFailure(int errno, String reason) {
            super(reason);
            this.errno = errno;
        }
    }

    /** Answers one API call; vfiler is the tunnel target, empty for the controller itself. */
    private synchronized NaElement answer(Controller c, String vfiler, Element api) throws ApiFailure {
        String name = api == null ? "" : api.getLocalName() != null ? api.getLocalName() : api.getTagName();
        NaElement results = new NaElement("results");
        results.setAttr("status", "passed");
        Unit unit = c.vfilers.get(vfiler == null || vfiler.length() == 0 ? "vfiler0" : vfiler);
        if (unit == null) {
            throw new ApiFailure(ERRNO_FAILED, "Vfiler " + vfiler + " not found");
        }
        if (!"vfiler0".equals(unit.name) && !name.equals("nfs-exportfs-list-rules-2")
                && !name.equals("lun-list-info") && !name.equals("system-get-info")) {
            throw new ApiFailure(ERRNO_NO_API, "Unable to find API: " + name + " on vfiler " + unit.name);
        }
        if (name.equals("system-get-info")) {
            NaElement info = new NaElement("system-info");
            info.addNewChild("system-name", c.name);
            info.addNewChild("system-id", c.id);
            info.addNewChild("partner-system-name", c.partner.name);
            info.addNewChild("partner-system-id", c.partner.id);
            results.addChildElem(info);
        } else if (name.equals("cf-status")) {
            results.addNewChild("is-enabled", String.valueOf(!"DISABLED".equals(c.state)));
            results.addNewChild("state", c.state);
            if ("TAKEOVER FAILED".equals(c.state)) {
                results.addNewChild("takeover-failure-reason", "partner not ready");
            }
        } else if (name.equals("cf-takeover") || name.equals("cf-force-takeover")) {
            boolean force = name.equals("cf-force-takeover");
            if (!force && !("CONNECTED".equals(c.state) && "CONNECTED".equals(c.partner.state))) {
                throw new ApiFailure(ERRNO_FAILED, "Takeover not possible: " + c.name + " is " + c.state
                    + ", " + c.partner.name + " is " + c.partner.state);
            }
            if ("WAITING".equals(c.state)) {
                throw new ApiFailure(ERRNO_FAILED, "Takeover not possible: " + c.name + " is taken over");
            }
            print(c.name + ": " + (force ? "forced " : "") + "takeover of " + c.partner.name);
            changeState(c, "TAKEOVER");
            changeState(c.partner, "WAITING");
        } else if (name.equals("cf-giveback")) {
            boolean force = "true".equals(childText(api, "force"));
            if (!"TAKEOVER".equals(c.state)) {
                throw new ApiFailure(ERRNO_FAILED, "Giveback not possible: " + c.name + " is " + c.state);
            }
            print(c.name + ": " + (force ? "forced " : "") + "giveback to " + c.partner.name);
            changeState(c, "CONNECTED");
            changeState(c.partner, "CONNECTED");
        } else if (name.equals("net-ifconfig-get")) {
            NaElement configs = new NaElement("interface-config-info");
            for (Map.Entry<String, String> entry : c.interfaces.entrySet()) {
                NaElement config = new NaElement("interface-config-info");
                config.addNewChild("interface-name", entry.getKey());
                NaElement address = new NaElement("ip-address-info");
                address.addNewChild("address", entry.getValue());
                address.addNewChild("netmask-or-prefix", "255.255.255.0");
                NaElement primary = new NaElement("v4-primary-address");
                primary.addChildElem(address);
                config.addChildElem(primary);
                configs.addChildElem(config);
            }
            results.addChildElem(configs);
        } else if (name.equals("nfs-exportfs-list-rules-2")) {
            NaElement rules = new NaElement("rules");
            for (String path : unit.exports) {
                NaElement rule = new NaElement("exports-rule-info-2");
                rule.addNewChild("pathname", path);
                rules.addChildElem(rule);
            }
            results.addChildElem(rules);
        } else if (name.equals("lun-list-info")) {
            NaElement luns = new NaElement("luns");
            int i = 0;
            for (String serial : unit.luns) {
                NaElement lun = new NaElement("lun-info");
                // The LUN paths are made up as /vol/lunvol/lun0, lun1 and so on, in the order of
                // the serials in the data file, whereas a real controller reports the actual path
                // of each LUN.
                lun.addNewChild("path", "/vol/lunvol/lun" + i++);
                lun.addNewChild("serial-number", serial);
                luns.addChildElem(lun);
            }
            results.addChildElem(luns);
        } else if (name.equals("vfiler-list-info")) {
            NaElement units = new NaElement("vfilers");
            for (Unit each : c.vfilers.values()) {
                NaElement info = new NaElement("vfiler-info");
                info.addNewChild("name", each.name);
                info.addNewChild("uuid", each.uuid);
                NaElement nets = new NaElement("vfnets");
                for (String address : each.addresses) {
                    NaElement net = new NaElement("vfnet-info");
                    net.addNewChild("ipaddress", address);
                    nets.addChildElem(net);
                }
                info.addChildElem(nets);
                units.addChildElem(info);
            }
            results.addChildElem(units);
        } else if (name.equals("ems-autosupport-log")) {
            String event = c.name + " " + childText(api, "event-id") + ": " + childText(api, "event-description");
            // The event is only kept in memory and printed here; a real controller writes it to
            // its event log.
            events.add(event);
            print(c.name + ": EMS event " + childText(api, "event-id") + " [" + childText(api, "category")
                + ", log-level " + childText(api, "log-level") + ", auto-support " + childText(api, "auto-support")
                + "] from " + childText(api, "event-source") + " " + childText(api, "app-version") + " on "
                + childText(api, "computer-name") + ": " + childText(api, "event-description"));
        } else {
            throw new ApiFailure(ERRNO_NO_API, "Unable to find API: " + name);
        }
        return results;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String childText(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Storage controller stand-in: a plain stand-in for a partner pair of storage controllers,");
        System.out.println("played from a plain data file; it answers ZAPI on port 80 of each management address.");
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/standins/data/controllers.properties");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        final ControllerStandin standin = start(dataFile, port);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                standin.stop();
            }
        });
        System.out.println("Data: " + dataFile.getAbsolutePath() + "; user " + standin.user + ". Ctrl-C stops it.");
        Thread.currentThread().join();
    }
}
