/*
 * Represents a virtual filer hosted on a physical filer, answering whether it serves a given IP
 * address, export path or LUN serial. The parent filer, exports and LUN serials are transient, so
 * after deserialization those lookups return false until set again; the IP set is serialized.
 */
package com.soltevo.mcpv.data;

import java.util.Collection;
import java.util.HashSet;

public class VFiler extends InventoryItem {
	private static final long serialVersionUID = 1599980235511272648L;

	private transient Filer pFiler;

	protected HashSet<String> ipAddrs;
	private transient HashSet<String> exports;
	private transient HashSet<String> lunSns;

	public VFiler() {
	}

	public VFiler(String name, String uuid, Filer pFiler) {
		// The physical filer must be non-null, since the site is taken from it.
		super(InventoryItem.Type.vFiler, name, uuid, pFiler.getSite());
		this.name = name;
		this.pFiler = pFiler;
	}

	public boolean owns(String remoteHost, String path) throws IllegalStateException {
		// True only when both the address and the export path are known to this vFiler.
		return hasIpAddr(remoteHost) && hasExport(path);
	}

	public Filer getPFiler() {
		return pFiler;
	}

	public void setExports(Collection<String> exports) {
		this.exports = new HashSet<String>(exports);
	}

	public void setLunSns(Collection<String> lunSns) {
		this.lunSns = new HashSet<String>(lunSns);
	}

	public boolean hasExport(String path) {
		if (exports == null) {
			return false;
		}
		return exports.contains(path);
	}

	public void addIpAddr(String ip) {
		if (ipAddrs == null) {
			ipAddrs = new HashSet<String>();
		}
		ipAddrs.add(ip);
	}

	public boolean hasIpAddr(String remoteHost) {
		if (ipAddrs == null) {
			return false;
		}
		return ipAddrs.contains(remoteHost);
	}

	public boolean hasLunSn(String lunSn) {
		if (lunSns == null) {
			return false;
		}
		return lunSns.contains(lunSn);
	}

	public HashSet<String> getIpAddrs() {
		return ipAddrs;
	}

	public void setIpAddrs(HashSet<String> ipAddrs) {
		this.ipAddrs = ipAddrs;
	}
}
