/*
 * Adds a maintenance-mode flag to an inventory item; the full constructor passes type, name, MoRef
 * and site up to InventoryItem.
 */
package com.soltevo.mcpv.data;

public class InventoryHost extends InventoryItem {
	private static final long serialVersionUID = -8763789661303724535L;

	private boolean inMaintenanceMode;
	
	public InventoryHost() {
	}
	
	public InventoryHost(Type type, String name, String moRef, Site site, boolean inMaintenanceMode) {
		super(type, name, moRef, site);
		this.inMaintenanceMode = inMaintenanceMode;
	}

	public boolean isInMaintenanceMode() {
		return inMaintenanceMode;
	}

	public void setInMaintenanceMode(boolean inMaintenanceMode) {
		this.inMaintenanceMode = inMaintenanceMode;
	}
}
