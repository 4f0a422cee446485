/*
 * Carries the details needed to reach a controller (name, id, host, login, SSL flag, site and
 * cluster MoRef) and converts to and from Filer through the paired constructors.
 */
package com.soltevo.mcpv.data;

import java.io.Serializable;

/**
 * POJO object that holds the credentials for Filer objects
 * 
 */
public class FilerCred implements Serializable {
	private static final long serialVersionUID = 1788262830778881062L;

	private String name;
	private String id;
	private String hostname;
	private String username;
	private String password;
	/**
	 * One of the two site ids; null when built with the no-argument constructor.
	 */
	private Site.SiteId siteId;
	private boolean ssl;
	private String clusterMor;
	private String siteIdStr;

	public FilerCred() {
	}

	public FilerCred(String name, String id, Site.SiteId siteId, String host,
			String user, String pass, String clusterMor, boolean ssl) {
		this.name = name;
		this.id = id;
		this.siteId = siteId;
		this.hostname = host;
		this.username= user;
		this.password = pass;
		this.clusterMor = clusterMor;
		this.ssl = ssl;
	}

	/**
	 * The filer must have a site, or this throws; site id and cluster MoRef come from that site,
	 * not from the filer's own clusterMor field.
	 */
	public FilerCred(Filer filer) {
		this.name = filer.getName();
		this.id = filer.getId();
		this.hostname = filer.getHostname();
		this.username = filer.getUsername();
		this.password = filer.getPassword();
		this.ssl = filer.isSsl();
		this.siteId = filer.getSite().getId();
		this.clusterMor = filer.getSite().getClusterMor();
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getHostname() {
		return hostname;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Reads the same ssl field as isSsl; Filer(FilerCred) uses this one.
	 */
	public boolean isUseSsl() {
		return ssl;
	}

	public Site.SiteId getSiteId() {
		return siteId;
	}

	public String getClusterMor() {
		return clusterMor;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSiteId(Site.SiteId siteId) {
		this.siteId = siteId;
	}

	public void setClusterMor(String clusterMor) {
		this.clusterMor = clusterMor;
	}

	public String getSiteIdStr() {
		return siteIdStr;
	}

	/**
	 * Neither constructor sets this, so it stays null until a caller stores it; it is kept apart
	 * from siteId.
	 */
	public void setSiteIdStr(String siteIdStr) {
		this.siteIdStr = siteIdStr;
	}

	@Override
	public String toString() {
		// Five fields joined by commas: host, user, site id, cluster MoRef and SSL flag.
		return "[" + hostname + "," + username + "," + siteId + "," + clusterMor + "," + ssl + "]";
	}
}
