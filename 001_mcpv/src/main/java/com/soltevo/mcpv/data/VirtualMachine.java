/*
 * Adds a power state to an inventory item. The state is held either as an enum, set by the full
 * constructor, or as a free string, set by setPowerStateStr.
 */
package com.soltevo.mcpv.data;

public class VirtualMachine extends InventoryItem {
    private static final long serialVersionUID = 6555288704432900751L;
    
    private PowerState powerState;
    
    private String powerStateStr;

    public static enum PowerState {
        PoweredOn,
        PoweredOff,
        Suspended
    }
    
    public VirtualMachine() {
        super();
    }
    
    public String getPowerStateStr() {
		// The enum wins when set, so a stored string is then ignored: PoweredOn reads as
		// "PoweredOn" even after setPowerStateStr("off").
		return powerState != null ? powerState.toString() : powerStateStr;
	}

	public void setPowerStateStr(String powerStateStr) {
		this.powerStateStr = powerStateStr;
	}

	public VirtualMachine(Type type, String name, String id, Site site, PowerState powerState) {
        super(type, name, id, site);
        this.powerState = powerState;
    }
    
    public PowerState getPowerState() {
        return this.powerState;
    }
}
