package com.soltevo.mcpv.data;

import java.util.HashMap;

/**
 * Privilege IDs used for MetroCluster.
 */
public enum PrivId {
	MCP_ACCESS_PRIVID   (".com.soltevo.mcpv.Access", "Access MetroCluster Plugin", "Access the MetroCluster Plugin"),
	MCP_CONFIG_PRIVID   (".com.soltevo.mcpv.Configure", "Configure MetroCluster Plugin", "Configure the MetroCluster Plugin"),
	MCP_EVAC_PRIVID     (".com.soltevo.mcpv.Evacuate", "Evacuate MetroCluster Site", "Evacuate all Virtual Machines from a MetroCluster Site"),
	MCP_FAILOVER_PRIVID (".com.soltevo.mcpv.Failover", "Failover MetroCluster Controllers", "Perform failover operations on MetroCluster controllers");

	/**
	 * A compile-time constant, so the constructor can read it even though the enum constants are
	 * built before the other statics. For example, the Access id becomes
	 * "MCPV.com.soltevo.mcpv.Access".
	 */
	public static final String MCPV_PRIV_GROUP = "MCPV";

	private static final HashMap<String, PrivId> PRIV_ID_MAP = new HashMap<String, PrivId>();

	static {
		// Runs after all constants exist. Lookups need the full prefixed id, and an unknown id
		// gives null.
		for (PrivId element : values()) {
			PRIV_ID_MAP.put(element.getId(), element);
		}
	}

	private String id;
	private String label;
	private String summary;

	PrivId(String id, String label, String summary) {
		this.id = MCPV_PRIV_GROUP + id;
		this.label = label;
		this.summary = summary;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getSummary() {
		return summary;
	}

	public static PrivId getPrivById(String id) {
		return PRIV_ID_MAP.get(id);
	}
}
