/*
 * Bundles a VMware session id and service URL with the MoRef it applies to, plus optional vCenter
 * login details and a hosted-mode flag, all set through plain setters.
 */
package com.soltevo.mcpv.data;

import java.io.Serializable;

/**
 * POJO object that is used to tie a VMware SDK APIs session to a particular MoRef ID.
 */
public class VMWareSession implements Serializable {
	private static final long serialVersionUID = -4324894789397531123L;

	private String moref;
	private String serviceURL;
	private String sessionID;
	private String username;
	private String password;
	private boolean hostedMode;

	public VMWareSession() {
	}

	/**
	 * Leaves the login fields null and hosted mode false until their setters run.
	 */
	public VMWareSession(String moref, String serviceURL, String sessionID) {
		this.moref = moref;
		this.serviceURL = serviceURL;
		this.sessionID = sessionID;
	}

	public void setMoref(String moref) {
		this.moref = moref;
	}

	public String getMoref() {
		return moref;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public void setVCUser(String username) {
		this.username = username;
	}

	public String getVCUser() {
		return username;
	}

	public void setVCPass(String password) {
		this.password = password;
	}

	public String getVCPass() {
		return password;
	}

	public void setHostedMode(boolean hostedMode) {
		this.hostedMode = hostedMode;
	}

	public boolean isHostedMode() {
		return hostedMode;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	@Override
	public String toString() {
		// Prints the fields in the order service URL, session id, MoRef, user, password and hosted
		// flag.
		return "Session[" + serviceURL + "," + sessionID + "," + moref + "," + username + "," + password + "," + hostedMode + "]";
	}
}
