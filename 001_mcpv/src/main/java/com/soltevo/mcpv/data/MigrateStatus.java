package com.soltevo.mcpv.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * POJO object that reports the outcome of a site evacuation.
 */
public class MigrateStatus implements Serializable {
	private static final long serialVersionUID = -6209174431286927741L;

	/**
	 * DRS_DISABLED: nothing was done, name holds the cluster. HOST_WARNING: warnHosts could not
	 * enter maintenance mode. DONE: every host of the site entered maintenance mode.
	 */
	public enum Type {
		DRS_DISABLED, HOST_WARNING, DONE
	}

	private Type type;
	private String name;
	private ArrayList<String> warnHosts;

	public MigrateStatus() {
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<String> getWarnHosts() {
		return warnHosts;
	}

	public void setWarnHosts(ArrayList<String> warnHosts) {
		this.warnHosts = warnHosts;
	}

	@Override
	public String toString() {
		return "MigrateStatus [type=" + type + ", name=" + name + ", warnHosts=" + warnHosts + "]";
	}
}
