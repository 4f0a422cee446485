package com.soltevo.mcpv.server;

import java.io.Serializable;

/**
 * A vCenter the plug-in is registered with, as remembered in vCenter.ser. Two details are equal
 * when they name the same vCenter.
 */
public class VcenterDetail implements Serializable {
	private static final long serialVersionUID = 3079511693471720437L;

	private final String vCenterName;
	private final String userName;
	private final String password;

	public VcenterDetail(String vCenterName, String userName, String password) {
		this.vCenterName = vCenterName;
		this.userName = userName;
		this.password = password;
	}

	public String getvCenterName() {
		return vCenterName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VcenterDetail)) {
			return false;
		}
		String other = ((VcenterDetail) obj).vCenterName;
		return vCenterName == null ? other == null : vCenterName.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode() {
		return vCenterName == null ? 0 : vCenterName.toLowerCase().hashCode();
	}
}
