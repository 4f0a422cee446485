package com.soltevo.mcpv.data;

import java.io.Serializable;

/**
 * POJO object that carries an inventory tree together with the privileges of the user.
 */
public class InventoryItemResult implements Serializable {
	private static final long serialVersionUID = 4510203311617412376L;

	private InventoryItem inventoryItem;
	private String[] privileges;

	public InventoryItemResult() {
	}

	public InventoryItem getInventoryItem() {
		return inventoryItem;
	}

	public void setInventoryItem(InventoryItem inventoryItem) {
		this.inventoryItem = inventoryItem;
	}

	public String[] getPrivileges() {
		return privileges;
	}

	public void setPrivileges(String[] privileges) {
		this.privileges = privileges;
	}
}
