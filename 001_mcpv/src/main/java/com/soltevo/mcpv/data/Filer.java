/*
 * Models a physical storage controller as an inventory node. It is built from a FilerCred or
 * through setters, and carries connection details, partner identity, failover state, the last API
 * error and its vFilers. It inherits the tree links and the IP-address set from VFiler, but blocks
 * adding single addresses, so a whole set must be supplied at once.
 */
package com.soltevo.mcpv.data;

import com.soltevo.mcpv.exception.ZapiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Class representing a physical machine that we remotely communicate with using ONTAP's APIs.
 */
public class Filer extends VFiler {
	private static final long serialVersionUID = -4456698945383105015L;
	/**
	 * Transient, so it is not serialized and is null on a deserialized copy until setVFilers runs
	 * again.
	 */
	transient public Collection<VFiler> vFilers;

	private String filerId;
	private String hostname;
	private byte[] ipAddress;
	private String username;
	private String password;
	private boolean ssl;
	private String partnerName;
	private String partnerSystemId;

	private String clusterMor;
	private CfStatus.CfState cfState;
	private String cfStateStr;

	private ZapiException exception;
	private boolean connected = false;

	public Filer() {
	}

	public Filer(FilerCred filerCred) {
		this();
		// The type is fixed here; the no-argument constructor leaves both type and site unset.
		this.type = InventoryItem.Type.Filer;

		this.name = filerCred.getName();
		this.id = filerCred.getId();

		hostname = filerCred.getHostname();
		username = filerCred.getUsername();
		password = filerCred.getPassword();
		ssl = filerCred.isUseSsl();

		clusterMor = filerCred.getClusterMor();
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getHostname() {
		return hostname;
	}

	public void setIpAddress(byte[] ipAddress) {
		this.ipAddress = ipAddress;
	}

	public byte[] getIpAddress() {
		return ipAddress;
	}

	public void setCfState(CfStatus.CfState cfState) {
		this.cfState = cfState;
	}

	public CfStatus.CfState getCfState() {
		return cfState;
	}

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public void setPartnerId(String partnerId) {
		partnerSystemId = partnerId;
	}

	public String getPartnerId() {
		return partnerSystemId;
	}

	/**
	 * Copies the argument, so later changes to the caller's collection do not reach this filer; a
	 * null argument throws.
	 */
	public void setVFilers(Collection<VFiler> vfilers) {
		this.vFilers = new ArrayList<VFiler>(vfilers);
	}

	public Collection<VFiler> getVFilers() {
		return vFilers;
	}

	@Override
	public void addIpAddr(String ipAddr) {
		// Every call fails, so addresses reach a filer only through the setIpAddrs overloads.
		throw new AssertionError("addIpAddr on Filer not supported");
	}

	/**
	 * A HashSet argument binds to the inherited setIpAddrs(HashSet), which keeps the caller's set;
	 * only other collection types are copied here.
	 */
	public void setIpAddrs(Collection<String> ipAddrs) {
		this.ipAddrs = new HashSet<String>(ipAddrs);
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * @return the exception
	 */
	public ZapiException getException() {
		return exception;
	}

	/**
	 * @param exception the exception to set
	 */
	public void setException(ZapiException exception) {
		this.exception = exception;
	}

	/**
	 * @return the string form of the cluster failover state
	 */
	public String getCfStateStr() {
		// Requires cfState to be set first; with it null the call throws NullPointerException.
		return cfState.toString();
	}

	/**
	 * Stores the string form of the current cluster failover state; the argument is ignored.
	 */
	public void setCfStateStr(String cfStateStr) {
		this.cfStateStr = cfState.toString();
	}

	public String getClusterMor() {
		return clusterMor;
	}

	public void setClusterMor(String clusterMor) {
		this.clusterMor = clusterMor;
	}

	public String getFilerId() {
		// Concatenates with no separator: id "f1" and MoRef "domain-c7" give "f1domain-c7".
		return id + clusterMor;
	}

	public void setFilerId(String filerId) {
		this.filerId = filerId;
	}
	
}
