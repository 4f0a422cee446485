/*
 * Holds one of two MetroCluster sites: its id, cluster MoRef, name, host-matching pattern and the
 * set of host names assigned to it. The host set is created on demand when null and handed out as
 * copies, and copyFrom replaces a site's editable attributes and hosts in place. The hash code is
 * cached and cleared by copyFrom.
 */
package com.soltevo.mcpv.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * The <code>Site</code> class represents the physical main sites of a MetroCluster deployment.
 */
public final class Site implements Serializable {
	private static final long serialVersionUID = -2970650466768840881L;

	/**
	 * Site ID type. There are exactly two sites.
	 * 
	 */
	public enum SiteId {
		SITE_1, SITE_2
	}

	/**
	 * Cache for hashCode; null means it is recomputed on the next call.
	 */
	private Integer hashCode = null;

	private SiteId id;
	private String clusterMor;
	private String name;
	private String hostPattern;
	private boolean useRegex;
	/**
	 * Extra count added to the host-set size by getHostCount.
	 */
	private int hostCount = 0;
	private String siteIdStr;
	private HashSet<String> hosts = new HashSet<String>();
	private String[] siteHosts;

	public Site() {
	}

	public Site(SiteId id, String clusterMor, String name, String pattern, boolean useRegex) {
		this();
		this.id = id;
		this.clusterMor = clusterMor;
		this.name = name;
		this.hostPattern = pattern;
		this.useRegex = useRegex;
	}
	
	public Site(Site site, String clusterMor, ArrayList<String> hosts) {
		this();
		// copyFrom does not set id or clusterMor, which is why both are assigned after it.
		copyFrom(site); // gets name, pattern, useRegex
		this.id = site.id;
		this.clusterMor = clusterMor;
		
		// Replaces the hosts that copyFrom took from the source site with the given list.
		this.hosts.clear();
		this.hosts.addAll(hosts); // hand over matched host names
	}

	public SiteId getId() {
		return id;
	}

	/**
	 * Get MoRef of cluster represented by this site.
	 */
	public String getClusterMor() {
		return clusterMor;
	}

	/**
	 * Get the user-given name for this site.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the glob/regular-expression pattern used to match host names to this site.
	 */
	public String getHostPattern() {
		return hostPattern;
	}

	public boolean isUseRegex() {
		return useRegex;
	}

	@Override
	public String toString() {
		return "[" + id + "," + clusterMor + "," + name + "," + hostPattern + "," + useRegex + "]";
	}

	@Override
	public int hashCode() {
		if (hashCode == null) {
			int hash = 31;
			if (name != null) {
				// Multiplies rather than adds: with a null name and null id the result is 31, and
				// with both set it is 31*h(name)*h(id) under int overflow.
				hash *= name.hashCode();
			}
			if (id != null) {
				hash *= id.hashCode();
			}
			hashCode = hash;
		}

		return hashCode;
	}

	public void copyFrom(Site newSite) {
		name = newSite.name;
		// An empty pattern is stored as null, so callers see null for both absent and blank
		// patterns.
		if (newSite.hostPattern != null && newSite.hostPattern.equalsIgnoreCase(""))
			hostPattern = null;
		else
			hostPattern = newSite.hostPattern;
		useRegex = newSite.useRegex;
		hashCode = null;

		// copy the hosts
		if (hosts == null)
			hosts = new HashSet<String>();
		hosts.clear();
		if (newSite.hosts != null)
			hosts.addAll(newSite.hosts);
	}

	public void incHostCount() {
		hostCount++;
	}

	public void resetHostCount() {
		hostCount = 0;
	}

	public int getHostCount() {
		if (hosts == null)
			hosts = new HashSet<String>();
		// For example, two incHostCount calls and three stored hosts give 5.
		return hostCount + hosts.size();
	}

	public void addHosts(Collection<String> newHosts) {
		if (hosts == null)
			hosts = new HashSet<String>();
		hosts.addAll(newHosts);
	}

	public HashSet<String> getHosts() {
		if (hosts == null)
			hosts = new HashSet<String>();
		// Returns a copy, so edits to the result do not change this site; use addHosts or setHosts
		// to change it.
		return new HashSet<String>(hosts);
	}

	public boolean containsHost(String hostName) {
		return hosts.contains(hostName);
	}

	public void setHosts(HashSet<String> myHosts) {
		// Clears before adding, so passing this site's own getHosts copy keeps the same hosts.
		hosts.clear();
		addHosts(myHosts);
	}

	public void setId(SiteId id) {
		this.id = id;
	}

	public void setClusterMor(String clusterMor) {
		this.clusterMor = clusterMor;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHostPattern(String hostPattern) {
		this.hostPattern = hostPattern;
	}

	public void setUseRegex(boolean useRegex) {
		this.useRegex = useRegex;
	}
	public void setHostCount(int hostCount) {
		this.hostCount = hostCount;
	}

	public String getSiteIdStr() {
		return siteIdStr;
	}

	public void setSiteIdStr(String siteIdStr) {
		this.siteIdStr = siteIdStr;
	}

	/**
	 * @return the siteHosts
	 */
	public String[] getSiteHosts() {
		return siteHosts;
	}

	/**
	 * @param siteHosts the siteHosts to set
	 */
	public void setSiteHosts(String[] siteHosts) {
		this.siteHosts = siteHosts;
	}

}
