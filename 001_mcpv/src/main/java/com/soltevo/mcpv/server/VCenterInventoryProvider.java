/*
 * Builds, for one vCenter cluster, a tree of sites with their storage controllers, hosts and
 * virtual machines, and runs site failover actions on that cluster. getTreeModel drives the load
 * in a fixed order. It reads the cluster's hosts and VMs into the clusters map and the static host
 * cache, then loads the controllers and records every VM found on their datastores in filerVMs.
 * Last, it assembles per-site folders whose VM lists keep only those recorded VMs. A siteId limits
 * the reload to one site and keeps data held for the others. migrate, giveback and takeover act on
 * the maps left by the latest load.
 */
package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.Filer;
import com.soltevo.mcpv.data.FilerCred;
import com.soltevo.mcpv.data.InventoryHost;
import com.soltevo.mcpv.data.InventoryItem;
import com.soltevo.mcpv.data.InventoryItem.Type;
import com.soltevo.mcpv.data.MigrateStatus;
import com.soltevo.mcpv.data.PrivId;
import com.soltevo.mcpv.data.Site;
import com.soltevo.mcpv.data.Site.SiteId;
import com.soltevo.mcpv.data.VFiler;
import com.soltevo.mcpv.data.VMWareSession;
import com.soltevo.mcpv.data.VirtualMachine;
import com.soltevo.mcpv.exception.ZapiException;
import com.soltevo.mcpv.rmi.McpvConstants;
import com.vmware.vim25.ClusterConfigInfo;
import com.vmware.vim25.ClusterConfigSpec;
import com.vmware.vim25.ClusterDasConfigInfo;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Builds the inventory tree of a vCenter cluster, grouping hosts by site and listing only the VMs
 * found on storage-controller datastores. All public entry points are synchronized on this
 * instance; the static host cache is not covered by that lock, so it is a concurrent map.
 */
public class VCenterInventoryProvider implements InventoryProvider {
    private final Logger logger = Logger.getLogger(VCenterInventoryProvider.class);

    private final FilerProvider filerProvider;
    /**
     * Keyed by cluster MOR. A full reload replaces the entry, while a single-site reload keeps it
     * and clears only that site's hosts.
     */
    protected final Map<String, Cluster> clusters = new HashMap<String, Cluster>();
    /**
     * MORs of the VMs seen on any controller datastore by buildFilerTree. buildClusterTree lists a
     * host's VM only if its MOR is here.
     */
    private final Set<String> filerVMs = new HashSet<String>();
    /**
     * Controller map from the latest loadFilers call, keyed by filer id, as giveback and takeover
     * look it up.
     */
    protected Map<String, ConnectedFiler> filers;
    /**
     * Compiled regex per host pattern string, so findHostSite compiles each distinct pattern once
     * for the life of this provider.
     */
    private final Map<String, Pattern> patternCache = new HashMap<String, Pattern>();
    protected SiteProvider siteProvider;
    /**
     * Sites of the cluster being loaded. loadInventoryForCluster sets it before findHostSite reads
     * it, and buildClusterTree sets it again.
     */
    private Map<SiteId, Site> sites;
    /**
     * Messages from controllers that failed to load in buildFilers. getTreeModel attaches them to
     * the root unless autoReload is set, then empties the list.
     */
    private ArrayList<String> controllerError = new ArrayList<String>();

    /**
     * Maps cluster MOR to a map of host MOR to HostSystem. Each inner map is replaced whole on
     * every load of that cluster, so getHostSystem sees the hosts of the latest load.
     */
    private final static Map<String, Map<String, HostSystem>> hostSystemCache = new ConcurrentHashMap<String, Map<String, HostSystem>>();

    /**
     * Returns null when the cluster was never loaded or the host was not in its latest load.
     */
    public static HostSystem getHostSystem(final String clusterMor, final String hostMor) {
        Map<String, HostSystem> cacheHosts = hostSystemCache.get(clusterMor);
        if (cacheHosts == null) return null;
        return cacheHosts.get(hostMor);
    }

    public VCenterInventoryProvider(final FilerProvider filerProvider, final SiteProvider siteProvider) {
        this.filerProvider = filerProvider;
        this.siteProvider = siteProvider;
    }

    protected ManagedObject getMO(final ServiceInstance si, final String moref) {
        return VcUtil.getMo(si, moref);
    }

    protected InventoryItem.Type getMoType(final String moref) {
        return InventoryItem.getMoType(moref);
    }

    @Override
    public synchronized InventoryItem getTreeModel(final VMWareSession session, final String siteId, final boolean autoReload) throws Exception {
        logger.info("Executing getTreeModel -clusterMor: " + session.getMoref() + " siteId: " + siteId);
        try {
            final ServiceInstance si = getServiceInstance(session);
            // Must run before buildClusterTree, which reads the cluster and hosts stored by this
            // call.
            loadInventoryForCluster(getMO(si, session.getMoref()), siteId);
            filers = filerProvider.loadFilers(session.getMoref());

            // Holds the returned map's monitor while buildFilers iterates it and fills filerVMs.
            synchronized(filers) {
                // A full reload starts filerVMs empty. A single-site reload keeps the VMs recorded
                // for other sites, so the set only grows between full reloads.
                if (siteId == null) {
                    filerVMs.clear();                               // Clear the VM list
                }
                buildFilers(si, siteId);
            }

            final Type type = getMoType(session.getMoref());
            if (type != Type.ClusterComputeResource)
                throw new IllegalArgumentException("Unexpected MOR type: " + session.getMoref());

            Cluster cluster = clusters.get(session.getMoref());
            if (cluster == null) {
                throw new Exception("No cluster for MOR: " + session.getMoref());
            }
            // Needs filerVMs filled by buildFilers above, or every VM would be left out of the
            // site folders.
            InventoryItem root = buildClusterTree(cluster, siteId);
            // Controller errors reach the root only on a user-driven load. An auto reload drops
            // them, and either way the list is emptied for the next call.
            if (!autoReload && controllerError.size() > 0) {
                root.setErrorMessage(controllerError.toArray(new String[controllerError.size()]));
            }
            controllerError.clear();
            logger.info("getTreeModel completed");

            logger.debug("Returning Inventory:\n" + root.toTree(""));

            return root;
        } catch (final Exception ex) {
            logger.error("Failed to build the tree model", ex);
            throw ex;
        }
    }

    @Override
    public synchronized Cluster getCluster(final String clusterMor) {
        return clusters.get(clusterMor);
    }

    private synchronized InventoryItem buildClusterTree(final Cluster cluster, final String siteId) throws ZapiException {
        logger.info("Executing buildClusterTree cluster: " + cluster.getName() + " site: " + siteId);
        InventoryItem clusterItem = new InventoryItem(Type.Cluster, cluster.getName(), cluster.getMor(), null);

        // Folders are keyed by Site so that hosts met in the second loop land under the folders of
        // their own site.
        final Map<Site, InventoryItem> hostFolders = new HashMap<Site, InventoryItem>();
        final Map<Site, InventoryItem> vmFolders = new HashMap<Site, InventoryItem>();

        sites = siteProvider.getSites(cluster.getMor());

        for (final Site site : sites.values()) {
            // Site ids are compared case-insensitively with the id's string form. A null siteId
            // keeps every site.
            if (siteId != null && !siteId.equalsIgnoreCase(site.getId().toString())) continue;
            // Host counts restart at zero and are rebuilt by incHostCount in the loop below.
            site.resetHostCount();

            InventoryItem siteItem = new InventoryItem(Type.Site, site.getName(), site.getId().toString(), site);
            clusterItem.add(siteItem);

            addFilers(siteItem, site);

            // The folder MOR is "hostFolder-" plus the cluster MOR, so each site's host folder in
            // this tree carries the same MOR.
            InventoryItem hostFolder = new InventoryItem(Type.Folder, McpvConstants.HOST_SYSTEMS, "hostFolder-" + cluster.getMor(), site);
            siteItem.add(hostFolder);
            hostFolders.put(site, hostFolder);
            InventoryItem vmFolder = new InventoryItem(Type.Folder, "Virtual Machines", "vmFolder-" + cluster.getMor(), site);
            siteItem.add(vmFolder);
            vmFolders.put(site, vmFolder);
        }

        // We might have hosts from other siteId's than the selected, as they can share a cluster.
        for (final ArrayList<Host> hostList : cluster.getHosts().values()) {
            // The site of each list is taken from its first host, so a list must be non-empty and
            // all its hosts are placed under that one site.
            final Site site = sites.get(hostList.get(0).getSiteId());
            if (siteId != null && !siteId.equalsIgnoreCase(site.getId().toString())) {
                logger.info("Other site" + site.getId());
                continue;
            }
            for (final Host host : hostList) {
                InventoryItem hostFolder = hostFolders.get(site);
                InventoryItem vmFolder = vmFolders.get(site);
                hostFolder.add(new InventoryHost(Type.ComputeResource, host.getName(), host.getMor(), site, host.isInMaintenanceMode()));
                site.incHostCount();
                for (final VM vm : host.getVms()) {
                    // Only VMs stored on a controller datastore are shown. Other VMs running on
                    // the host are left out.
                    if (filerVMs.contains(vm.getMor())) {
                        logger.debug("buildClusterTree - vm: " + vm.getName());
                        // The item MOR joins host and VM MORs with "%". For example, host MOR H
                        // and VM MOR V give "H%V".
                        vmFolder.add(new VirtualMachine(Type.VirtualMachine, vm.getName(), host.getMor() + "%" + vm.getMor(), site, vm.getPowerState()));
                    }
                }
            }
        }
        return clusterItem;
    }

    /**
     * We match the host against each site's explicit host list and against the site's host pattern.
     * An explicit match takes precedence over a pattern match; further pattern matches are ignored.
     *
     * @param hostEntity The host to locate.
     * @return The best possible site, or null if no site could be matched.
     */
    private synchronized Site findHostSite(final Entity hostEntity) {
        Site found = null;
        // Records whether found came from a site's explicit host list rather than from a pattern.
        boolean explicit = false;

        for (final Site site : sites.values()) {
            if (site.containsHost(hostEntity.getName())) {
                if (found != null) {
                    logger.warn("Host " + hostEntity.getName() + " matches multiple sites");
                    // An explicit match replaces an earlier pattern match. explicit stays true
                    // only for a first-found explicit match, so an explicit match that follows a
                    // replaced one can replace it again.
                    if (!explicit) found = site;       // Re-assign if it was a preliminary match
                } else {
                    found = site;
                    explicit = true;
                }
            }
            final String hostPattern = site.getHostPattern();
            if (hostPattern == null) continue;
            // Regex patterns match anywhere in the name through find(). Plain patterns match as a
            // substring: pattern "esx" matches host "lab-esx01".
            if (site.isUseRegex()) {
                Pattern pattern = patternCache.get(hostPattern);
                if (pattern == null) {
                    pattern = Pattern.compile(hostPattern);
                    patternCache.put(hostPattern, pattern);
                }
                Matcher m = pattern.matcher(hostEntity.getName());
                if (m.find()) {
                    // The first match wins among pattern matches. Any later match, including one
                    // from the site that matched explicitly, only logs a warning.
                    if (found != null) {
                        // We ignore vague matches
                        logger.warn("Host " + hostEntity.getName() + " matches multiple sites");
                    } else {
                        found = site;
                    }
                }
            } else if (hostEntity.getName().indexOf(hostPattern) >= 0) {
                if (found != null) {
                    // We ignore vague matches
                    logger.warn("Host " + hostEntity.getName() + " matches multiple sites");
                } else {
                    found = site;
                }
            }
        }
        return found;
    }

    private synchronized void loadInventoryForCluster(final ManagedObject mo, final String siteId) throws Exception {
        logger.info("Executing loadInventoryForCluster site: " + siteId);
        logger.debug("Visit: " + mo);
        // Any object other than a cluster leaves the inventory unchanged.
        if (!(mo instanceof ClusterComputeResource)) return;
        final ClusterComputeResource ccr = (ClusterComputeResource) mo;

        Cluster cluster = clusters.get(ccr.getMOR().getType() + ":" + ccr.getMOR().get_value());
        // A new Cluster is built on first load or on a full reload. A single-site reload reuses
        // the stored one, so hosts of other sites survive.
        if (cluster == null || siteId == null) {
            cluster = new Cluster(ccr.getName(), ccr.getMOR());
            clusters.put(cluster.getMor(), cluster);
        }
        // The cluster's host cache is rebuilt from scratch, so hosts no longer in vCenter drop out
        // of getHostSystem.
        hostSystemCache.remove(cluster.getMor());
        final Map<String, HostSystem> cacheHosts = new ConcurrentHashMap<String, HostSystem>();
        hostSystemCache.put(cluster.getMor(), cacheHosts);

        // We clear the host list of the selected site
        sites = siteProvider.getSites(cluster.getMor());
        // Only the selected site's host list is cleared, since only that site's hosts are added
        // again below.
        if (siteId != null) cluster.clearHostList(SiteId.valueOf(siteId));

        for (final HostSystem hostSystem : ccr.getHosts()) {
            Host host = new Host(hostSystem.getName(), hostSystem.getMOR(),
                               hostSystem.getRuntime().isInMaintenanceMode());
            logger.debug("Adding host: " + host);
            // Every host of the cluster goes into the cache, including those that match no site or
            // another site.
            cacheHosts.put(host.getMor(), hostSystem);
            Site site = findHostSite(host);
            if (site == null) {
                logger.warn("Host doesn't match any site: " + host.getName());
                // Unmatched hosts are recorded only on a full reload.
                if (siteId == null) cluster.addUnassignHost(host.getName());
            } else {
                // On a single-site reload, hosts of other sites are skipped, and their entries
                // from the earlier load stay in place.
                if (siteId == null || siteId.equalsIgnoreCase(site.getId().toString())) {
                    host.setSiteId(site.getId());
                    cluster.addHost(site.getId(), host);
                    // All VMs of the host are added here. buildClusterTree filters them later
                    // against filerVMs.
                    for (final com.vmware.vim25.mo.VirtualMachine vmach : hostSystem.getVms()) {
                        VirtualMachinePowerState ps = getPowerState(vmach);
                        VM vm = new VM(vmach.getName(), vmach.getMOR(), ps);
                        logger.debug("Adding VM: " + vm);
                        host.addVm(vm);
                    }
                }
            }
        }

        logger.info("loadInventoryForCluster completed");
    }

    protected synchronized VirtualMachinePowerState getPowerState(final com.vmware.vim25.mo.VirtualMachine vmach) {
        return vmach.getRuntime().powerState;
    }

    protected synchronized ManagedEntity getMe(final ServiceInstance si, final String moref) {
        return VcUtil.getMe(si, moref);
    }

    protected synchronized ManagedEntity getMeHostSystem(final ServiceInstance si, final String moref) {
        return VcUtil.getMe(si, moref);
    }

    @Override
    public synchronized MigrateStatus migrate(final VMWareSession session, final Site site) throws Exception {
        MigrateStatus responseStatus = new MigrateStatus();
        ServiceInstance si = getServiceInstance(session);
        // clusters must already hold the site's cluster from an earlier getTreeModel.
        Cluster cluster = clusters.get(site.getClusterMor());
        ClusterComputeResource ccr = (ClusterComputeResource) getMe(si, cluster.getMor());
        // With DRS off, returns DRS_DISABLED with the cluster name and changes nothing on the
        // cluster.
        if (!drsEnabled(ccr.getConfiguration())) {
            responseStatus.setType(MigrateStatus.Type.DRS_DISABLED);
            responseStatus.setName(ccr.getName());
            return responseStatus;
        }
        // HA host monitoring and admission control are switched off, and the reconfiguration is
        // awaited, before any host is asked to enter maintenance mode.
        if (dasEnabled(ccr.getConfiguration())) disableDasHostMonitoring(ccr);
        ArrayList<String> warnHosts = initiateMigration(si, cluster, site);
        if (warnHosts.size() > 0) {
            responseStatus.setWarnHosts(warnHosts);
            responseStatus.setType(MigrateStatus.Type.HOST_WARNING);
        } else {
            responseStatus.setType(MigrateStatus.Type.DONE);
        }
        return responseStatus;
    }

    protected synchronized boolean drsEnabled(final ClusterConfigInfo cci) {
        // Reads the DRS flag from the cluster's current configuration.
        return cci.drsConfig.enabled;
    }

    protected synchronized boolean dasEnabled(final ClusterConfigInfo cci) {
        // True only when HA is on and its host monitoring setting is the string "enabled".
        return cci.dasConfig.enabled && cci.dasConfig.getHostMonitoring().equals("enabled");
    }

    /**
     * Disables Das host monitoring and admission control for the cluster
     *
     * @param ccr the cluster to be reconfigured
     * @throws Exception fall through
     */
    private synchronized void disableDasHostMonitoring(final ClusterComputeResource ccr) throws Exception {
        // Starts from the cluster's current HA settings and changes only host monitoring and
        // admission control.
        final ClusterDasConfigInfo dasConfig = ccr.getConfiguration().getDasConfig();
        dasConfig.setHostMonitoring("disabled");
        dasConfig.setAdmissionControlEnabled(Boolean.FALSE);

        final ClusterConfigSpec ccs = new ClusterConfigSpec();
        ccs.setDasConfig(dasConfig);

        // true makes vCenter apply the spec as changes to the existing configuration. Waiting on
        // the task means HA is reconfigured before migration starts.
        final Task task = ccr.reconfigureCluster_Task(ccs, true);
        task.waitForTask();
    }

    private synchronized ArrayList<String> initiateMigration(final ServiceInstance si, final Cluster cluster, final Site site) throws Exception {
        // These are the site's hosts as recorded by the latest load, not a fresh query of vCenter.
        List<Host> hosts = cluster.getHosts().get(site.getId());
        ArrayList<String> warnHosts = new ArrayList<String>(hosts.size());
        for (final Host host : hosts) {
            HostSystem hostSystem = (HostSystem) getMeHostSystem(si, host.getMor());
            try {
                // In the vSphere API, a timeout of zero or less means no timeout, and true also
                // evacuates powered-off VMs. The returned task is not waited for, so the loop only
                // starts each host's entry.
                hostSystem.enterMaintenanceMode(-1, true);
                logger.debug("Host entering maintenance mode: " + host.getName());
            } catch (InvalidState is) {
                logger.warn("Host " + host.getName() + " already in maintenance mode.");
                warnHosts.add(host.getName());
            }
        }
        return warnHosts;
    }

    private synchronized void addFilers(final InventoryItem root, final Site site) {
        logger.info("Executing addFilers: " + site.getId());
        for (final ConnectedFiler connFiler : filers.values()) {
            final Filer filer = connFiler.getFiler();
            // A controller is listed under a site only when both its site id and its cluster MOR
            // match that site.
            if (filer.getSite().getId() == site.getId() && filer.getClusterMor().equals(site.getClusterMor())) {
                logger.debug("Adding filer: " + filer.getName());
                root.add(filer);
            }
        }
        logger.debug("addFilers completed");
    }

    private synchronized void buildFilers(final ServiceInstance si, final String siteId) throws Exception {
        Site site;
        Filer filer;
        logger.info("Executing buildFilers");
        for (final ConnectedFiler connFiler : filers.values()) {
            // With a siteId, only controllers of that site are reloaded.
            if (siteId != null && !siteId.equalsIgnoreCase(connFiler.getFiler().getSite().getId().toString())) continue;
            try {
                filerProvider.loadFiler(connFiler);
            } catch (ZapiException ze) {
                logger.warn("Exception loading " + connFiler.getFiler().getHostname() + ": " + ze.getMessage());
                // A controller that fails to load is skipped and its message queued for the tree
                // root. Any other exception aborts the whole build.
                controllerError.add(ze.getMessage());
                continue;
            }
            filer = connFiler.getFiler();

            logger.info("Building filer: " + filer.getName());
            site = filer.getSite();
            // buildFilerTree clears the filer's children, so the vFilers are added back after it.
            buildFilerTree(si, filer, site);

            final Collection<VFiler> vFilers = filer.getVFilers();
            if (vFilers != null) {
                for (final VFiler vFiler : vFilers) {
                    logger.info("Adding vFiler: " + vFiler.getName() + " to " + filer.getName());
                    // Each vFiler becomes a child of its physical filer and gets its own datastore
                    // and VM folders.
                    filer.add(vFiler);
                    buildFilerTree(si, vFiler, site);
                }
            }
        }
        logger.info("buildFilers completed");
    }

    private synchronized void buildFilerTree(final ServiceInstance si, final VFiler filer, final Site site) throws RemoteException {
        // Clearing first keeps repeated loads from stacking duplicate folders.
        filer.getChildren().clear();
        String filerId = filer.getId();
        InventoryItem dsFolderItem = new InventoryItem(Type.Folder, "Datastores", "dsFolder" + filerId, site);
        InventoryItem vmFolderItem = new InventoryItem(Type.Folder, "Virtual Machines", "vmFolder" + filerId, site);
        List<MCPVDatastore> datastoresOnFiler = getDatastoresOnFiler(si, filer);
        for (final MCPVDatastore datastore : datastoresOnFiler) {
            InventoryItem dsItem = new InventoryItem(Type.Datastore, datastore.getName(), datastore.getMor(), site);
            dsFolderItem.add(dsItem);

            logger.debug("Adding datastore: " + dsItem.getName());

            for (final VM vm : datastore.getVms()) {
                // A VM stored on several datastores of the same filer is added once for each
                // datastore.
                vmFolderItem.add(new VirtualMachine(Type.VirtualMachine, vm.getName(), vm.getMor(), site, vm.getPowerState()));
                // buildClusterTree later shows host VMs only if they are recorded in this set.
                filerVMs.add(vm.getMor());
                logger.debug("Adding VM: " + vm.getName());
            }
        }
        filer.add(dsFolderItem);
        filer.add(vmFolderItem);
    }

    protected synchronized List<MCPVDatastore> getDatastoresOnFiler(final ServiceInstance si, final VFiler filer) throws RemoteException {
        return VcUtil.getDatastoresOnFiler(si, filer);
    }

    protected synchronized ServiceInstance getServiceInstance(final VMWareSession session) throws Exception {
        try {
            final ServiceInstance si;
            if (session.getSessionID() != null) {
                logger.debug("URL: " + session.getServiceURL());
                // An existing session ID is reused when present; otherwise the stored user and
                // password log in once, and that session's ID is kept for the next calls. false
                // keeps certificate checking on.
                si = new ServiceInstance(new URL(session.getServiceURL()), session.getSessionID(), false);
            } else {
                si = new ServiceInstance(new URL(session.getServiceURL()), session.getVCUser(), session.getVCPass(), false);
                // Stores the new session ID on the session, so the next call takes the session-ID
                // branch.
                session.setSessionID(si.getServerConnection().getSessionStr());
            }
            return si;
        } catch (final Exception ex) {
            logger.error("Failed to build the ServiceInstance", ex);
            throw ex;
        }
    }

    @Override
    public synchronized Filer addFiler(final FilerCred filerCred) throws Exception {
        return filerProvider.editFiler(filerCred, false);
    }

    @Override
    public synchronized Filer updateFiler(final FilerCred filerCred) throws Exception {
        return filerProvider.editFiler(filerCred, true);
    }

    @Override
    public synchronized ArrayList<InventoryItem> giveback(final Filer filer, final boolean force) throws Exception {
        // Looks up the ConnectedFiler by filer id in the map from the latest getTreeModel.
        final ConnectedFiler connFiler = filers.get(filer.getFilerId());
        return filerProvider.giveback(connFiler, force);
    }

    @Override
    public synchronized ArrayList<InventoryItem> removeFiler(final Filer filer) throws Exception {
        return filerProvider.removeFiler(filer);
    }

    @Override
    public synchronized ArrayList<InventoryItem> takeover(final Filer filer, final boolean force) throws Exception {
        logger.info("Executing takeover - filer: " + filer + "Force takeover is : " + force);
        final ConnectedFiler connFiler = filers.get(filer.getFilerId());
        return filerProvider.takeover(connFiler, force);
    }

    @Override
    public synchronized HashSet<PrivId> getUserPrivileges(final VMWareSession session) throws Exception {
        final ServiceInstance si = getServiceInstance(session);
        // Privileges are read for the session's own MOR.
        return getMCPrivileges(si, session.getMoref());
    }

    protected synchronized HashSet<PrivId> getMCPrivileges(final ServiceInstance si, final String moref) {
        return VcUtil.getMCPrivileges(si, moref);
    }
}
