package com.soltevo.mcpv.data;

import java.io.Serializable;

/**
 * POJO object that holds both sites with their hosts and the hosts assigned to neither.
 */
public class SiteHostAssignmentResult implements Serializable {
	private static final long serialVersionUID = 7731586265718029374L;

	private Site siteA;
	private Site siteB;
	private String[] availableHosts;

	public SiteHostAssignmentResult() {
	}

	public Site getSiteA() {
		return siteA;
	}

	public void setSiteA(Site siteA) {
		this.siteA = siteA;
	}

	public Site getSiteB() {
		return siteB;
	}

	public void setSiteB(Site siteB) {
		this.siteB = siteB;
	}

	public String[] getAvailableHosts() {
		return availableHosts;
	}

	public void setAvailableHosts(String[] availableHosts) {
		this.availableHosts = availableHosts;
	}
}
