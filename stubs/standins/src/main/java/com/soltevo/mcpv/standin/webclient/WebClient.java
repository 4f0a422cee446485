/*
 * A plain stand-in for the vSphere Web Client's part in calling the plug-in's API, and no more
 * than that: it logs in to vCenter for a session, loads the cluster's inventory as the Web Client
 * does when its view opens, calls the one operation named on its command line and prints the
 * result.
 */
package com.soltevo.mcpv.standin.webclient;

import com.soltevo.mcpv.data.CfStatus;
import com.soltevo.mcpv.data.Filer;
import com.soltevo.mcpv.data.FilerCred;
import com.soltevo.mcpv.data.InventoryItem;
import com.soltevo.mcpv.data.InventoryItemResult;
import com.soltevo.mcpv.data.MetroclusterApiService;
import com.soltevo.mcpv.data.MigrateStatus;
import com.soltevo.mcpv.data.Site;
import com.soltevo.mcpv.data.SiteHostAssignmentResult;
import com.soltevo.mcpv.exception.McpvApiException;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * Calls the plug-in's API (MetroclusterApiService over Spring's HTTP invoker) as the Web Client
 * does. Usage:
 * <pre>
 * WebClient &lt;plug-in base URL&gt; &lt;vCenter sdk URL&gt; &lt;user&gt; &lt;password&gt; &lt;cluster moref&gt; &lt;operation&gt; [arguments]
 * </pre>
 * for example {@code WebClient http://127.0.0.2:8080/mcpv http://127.0.0.3:8085/sdk administrator secret
 * ClusterComputeResource:domain-c7 getInventoryItem}. The operations and their arguments are listed in
 * {@link #USAGE}.
 */
public class WebClient {
    /** The operations and their arguments. */
    public static final String USAGE =
        "operations:\n"
        + "  getInventoryItem [SITE_1|SITE_2]                         the cluster's tree, or one site's\n"
        + "  getInventoryItemResult                                   the tree with the user's privileges\n"
        + "  updateSiteOperation SITE_n <name> <host pattern|-> <regex true|false>\n"
        + "  getAvailableHosts                                        hosts of each site and unassigned ones\n"
        + "  configureSiteHostsOperation <site 1 hosts> <site 2 hosts>  comma separated host names, - for none\n"
        + "  addFilerOperation SITE_n <address> <user> <password> [ssl]\n"
        + "  updateFilerOperation <controller> <address> <user> <password> [ssl]\n"
        + "  removeFilerOperation <controller>\n"
        + "  migrateOperation SITE_n                                  evacuate the site\n"
        + "  takeOverOperation <controller> [force]\n"
        + "  giveBackOperation <controller> [force]";

    private final MetroclusterApiService api;
    private final String user;
    private final String moref;
    private InventoryItem inventory;

    /**
     * Logs in to vCenter, makes the API proxy and loads the cluster's inventory.
     *
     * @param base the plug-in server's base URL, e.g. http://127.0.0.2:8080/mcpv
     * @param sdkUrl the vCenter sdk URL, e.g. http://127.0.0.3:8085/sdk
     * @param moref the cluster, e.g. ClusterComputeResource:domain-c7
     */
    public WebClient(String base, String sdkUrl, String user, String password, String moref) throws Exception {
        this.user = user;
        this.moref = moref;
        ServiceInstance si = new ServiceInstance(new URL(sdkUrl), user, password, true);
        String session = sessionId(si.getServerConnection().getSessionStr());
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
        factory.setServiceInterface(MetroclusterApiService.class);
        factory.setServiceUrl(base + "/api?sessionId=" + URLEncoder.encode(session, "UTF-8")
            + "&serviceUrl=" + URLEncoder.encode(sdkUrl, "UTF-8"));
        factory.afterPropertiesSet();
        api = (MetroclusterApiService) factory.getObject();
        inventory = api.getInventoryItem(moref);
    }

    /** The cookie value of vmware_soap_session, without its quotes. */
    static String sessionId(String cookie) {
        String text = cookie;
        int start = text.indexOf("vmware_soap_session=");
        if (start >= 0) {
            text = text.substring(start + "vmware_soap_session=".length());
        }
        int end = text.indexOf(';');
        if (end >= 0) {
            text = text.substring(0, end);
        }
        return text.replace("\"", "").trim();
    }

    public MetroclusterApiService getApi() {
        return api;
    }

    /** The inventory loaded last. */
    public InventoryItem getInventory() {
        return inventory;
    }

    /** The controller of that name in the inventory loaded last. */
    public Filer findFiler(String name) {
        List<InventoryItem> found = new ArrayList<InventoryItem>();
        collect(inventory, InventoryItem.Type.Filer, found);
        for (InventoryItem item : found) {
            if (name.equals(item.getName()) || name.equals(((Filer) item).getHostname())) {
                return (Filer) item;
            }
        }
        throw new IllegalArgumentException("No controller " + name + " in the inventory");
    }

    /** The site of that id (SITE_1 or SITE_2) in the inventory loaded last. */
    public Site findSite(String siteId) {
        for (InventoryItem item : inventory.getChildren()) {
            if (item.getType() == InventoryItem.Type.Site && item.getSite().getId().toString().equals(siteId)) {
                Site site = item.getSite();
                site.setSiteIdStr(siteId);
                return site;
            }
        }
        throw new IllegalArgumentException("No site " + siteId + " in the inventory");
    }

    /** The items of the given type in the tree, depth first. */
    public static void collect(InventoryItem item, InventoryItem.Type type, List<InventoryItem> found) {
        if (item.getType() == type) {
            found.add(item);
        }
        for (InventoryItem child : item.getChildren()) {
            collect(child, type, found);
        }
    }

    /**
     * Calls the named operation with its arguments and returns its result: an InventoryItem,
     * InventoryItemResult, SiteHostAssignmentResult or MigrateStatus. A returned tree becomes the
     * inventory loaded last.
     */
    public Object call(String operation, String... args) throws McpvApiException {
        Object result;
        if (operation.equals("getInventoryItem")) {
            result = args.length > 0 ? api.getInventoryItem(moref, args[0]) : api.getInventoryItem(moref);
        } else if (operation.equals("getInventoryItemResult")) {
            result = api.getInventoryItemResult(moref, user);
        } else if (operation.equals("updateSiteOperation")) {
            Site site = findSite(args[0]);
            site.setName(args[1]);
            site.setHostPattern("-".equals(args[2]) ? "" : args[2]);
            site.setUseRegex(Boolean.parseBoolean(args[3]));
            result = api.updateSiteOperation(site);
        } else if (operation.equals("getAvailableHosts")) {
            result = api.getAvailableHosts(moref);
        } else if (operation.equals("configureSiteHostsOperation")) {
            SiteHostAssignmentResult sites = api.getAvailableHosts(moref);
            sites.getSiteA().setSiteHosts(hosts(args[0]));
            sites.getSiteB().setSiteHosts(hosts(args[1]));
            result = api.configureSiteHostsOperation(sites.getSiteA(), sites.getSiteB(), moref);
        } else if (operation.equals("addFilerOperation")) {
            FilerCred cred = new FilerCred();
            cred.setSiteIdStr(args[0]);
            credentials(cred, args);
            result = api.addFilerOperation(cred, moref);
        } else if (operation.equals("updateFilerOperation")) {
            Filer filer = findFiler(args[0]);
            FilerCred cred = new FilerCred();
            cred.setName(filer.getName());
            cred.setId(filer.getId());
            cred.setSiteIdStr(filer.getSite().getId().toString());
            credentials(cred, args);
            result = api.updateFilerOperation(cred, moref);
        } else if (operation.equals("removeFilerOperation")) {
            result = api.removeFilerOperation(findFiler(args[0]), moref);
        } else if (operation.equals("migrateOperation")) {
            result = api.migrateOperation(moref, findSite(args[0]));
        } else if (operation.equals("takeOverOperation")) {
            result = api.takeOverOperation(moref, findFiler(args[0]), args.length > 1 && "force".equals(args[1]));
        } else if (operation.equals("giveBackOperation")) {
            result = api.giveBackOperation(moref, findFiler(args[0]), args.length > 1 && "force".equals(args[1]));
        } else {
            throw new IllegalArgumentException("Unknown operation " + operation + "\n" + USAGE);
        }
        if (result instanceof InventoryItem) {
            inventory = (InventoryItem) result;
        } else if (result instanceof InventoryItemResult) {
            inventory = ((InventoryItemResult) result).getInventoryItem();
        }
        return result;
    }

    private static void credentials(FilerCred cred, String[] args) {
        cred.setHostname(args[1]);
        cred.setUsername(args[2]);
        cred.setPassword(args[3]);
        cred.setSsl(args.length > 4 && "ssl".equals(args[4]));
    }

    private static String[] hosts(String list) {
        return "-".equals(list) ? new String[0] : list.split(",");
    }

    /** The result as the Web Client stand-in prints it. */
    public static String print(Object result) {
        StringBuilder sb = new StringBuilder();
        if (result instanceof InventoryItemResult) {
            InventoryItemResult itemResult = (InventoryItemResult) result;
            sb.append(print(itemResult.getInventoryItem()));
            sb.append("Privileges: ").append(Arrays.toString(itemResult.getPrivileges())).append('\n');
        } else if (result instanceof InventoryItem) {
            InventoryItem root = (InventoryItem) result;
            sb.append(root.toTree(""));
            List<InventoryItem> filers = new ArrayList<InventoryItem>();
            collect(root, InventoryItem.Type.Filer, filers);
            for (InventoryItem item : filers) {
                Filer filer = (Filer) item;
                CfStatus.CfState state = filer.getCfState();
                sb.append("Controller ").append(filer.getName()).append(" (").append(filer.getHostname())
                    .append(", ").append(filer.getSite().getId()).append("): ").append(state)
                    .append(", partner ").append(filer.getPartnerName()).append('\n');
            }
            if (root.getErrorMessage() != null) {
                sb.append("Errors: ").append(Arrays.toString(root.getErrorMessage())).append('\n');
            }
        } else if (result instanceof SiteHostAssignmentResult) {
            SiteHostAssignmentResult hosts = (SiteHostAssignmentResult) result;
            sb.append(site(hosts.getSiteA())).append(site(hosts.getSiteB()));
            sb.append("Available hosts: ").append(Arrays.toString(hosts.getAvailableHosts())).append('\n');
        } else if (result instanceof MigrateStatus) {
            sb.append(result).append('\n');
        } else {
            sb.append(result).append('\n');
        }
        return sb.toString();
    }

    private static String site(Site site) {
        if (site == null) {
            return "";
        }
        return site.getId() + " " + site.getName() + " (pattern " + site.getHostPattern() + ", regex "
            + site.isUseRegex() + "): " + Arrays.toString(site.getSiteHosts()) + "\n";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 6) {
            System.err.println("Web Client stand-in: calls the plug-in's API as the vSphere Web Client does.");
            System.err.println("usage: WebClient <plug-in base URL> <vCenter sdk URL> <user> <password> <cluster moref>"
                + " <operation> [arguments]");
            System.err.println(USAGE);
            System.exit(2);
        }
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        try {
            WebClient client = new WebClient(args[0], args[1], args[2], args[3], args[4]);
            Object result = client.call(args[5], Arrays.copyOfRange(args, 6, args.length));
            System.out.print(print(result));
        } catch (McpvApiException e) {
            System.out.println("McpvApiException: " + e.getMessage());
            System.exit(1);
        }
    }
}
