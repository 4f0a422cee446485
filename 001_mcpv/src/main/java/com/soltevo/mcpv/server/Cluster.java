/*
 * Groups a cluster's vSphere hosts by site, using two per-site maps that addHost fills together:
 * one of Host objects, one of host name strings. In the name map a null key holds the addresses of
 * hosts with no site, which addUnassignHost adds. The site map itself comes from outside through
 * setSites and is only stored.
 */
package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.Site;
import com.soltevo.mcpv.data.Site.SiteId;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Cluster extends Entity {
    
    private final Map<SiteId, ArrayList<Host>> hosts = new HashMap<SiteId, ArrayList<Host>>();
    /**
     * Keyed like hosts but holds names; it also accepts a null key, which HashMap allows, for
     * unassigned host addresses.
     */
    private final Map<SiteId, ArrayList<String>> clusterHosts = new HashMap<SiteId, ArrayList<String>>();
    private Map<SiteId, Site> sites;
    
    public Cluster(String name, ManagedObjectReference mor) {
        super(name, mor, Type.ClusterComputeResource);
    }
    
    public void addHost(SiteId siteId, Host host) {
    	//Update hosts
        ArrayList<Host> hostList = hosts.get(siteId);
        if (hostList == null) {
            hostList = new ArrayList<Host>();
            hosts.put(siteId, hostList);
        }
    	hostList.add(host);
        
        //Update cluster host names
        ArrayList<String> clusterHostList = clusterHosts.get(siteId);
        if (clusterHostList == null) {
        	clusterHostList = new ArrayList<String>();
        	clusterHosts.put(siteId, clusterHostList);
        }
    	clusterHostList.add(host.getName());
    }
    
    public Map<SiteId, ArrayList<Host>> getHosts() {
        return hosts;
    }
    
    /**
     * Clears the hosts list for the given site id
     * 
     * @param siteId site id
     */
    public void clearHostList(SiteId siteId) {
        // Both per-site entries are dropped together so the two maps stay in step; passing null
        // also clears the unassigned names.
        hosts.remove(siteId);
        clusterHosts.remove(siteId);
    }
    
    public void setSites(Map<SiteId, Site> sites) {
        this.sites = sites;
    }
    
    public Map<SiteId, Site> getSites() {
        return sites;
    }
    
    public ArrayList<String> getHosts(SiteId id) {
    	ArrayList<String> hostList = this.clusterHosts.get(id);
    	// When the site has no entry, a fresh empty list is returned without being put into the
    	// map, so adding to it changes nothing in the cluster.
    	if (hostList == null) hostList = new ArrayList<String>();
    	return hostList;
    }
    
    public ArrayList<String> getUnassignHost() {
    	ArrayList<String> hostList = clusterHosts.get(null);
    	if (hostList == null) hostList = new ArrayList<String>();
    	return hostList;
    }
    
    public void addUnassignHost(String hostAddr) {
    	ArrayList<String> hostList = clusterHosts.get(null);
    	if (hostList == null){
    		hostList = new ArrayList<String>();
    		clusterHosts.put(null, hostList);
    	}
    	hostList.add(hostAddr);
    }
}
