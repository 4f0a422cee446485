/*
 * Wraps a vSphere virtual machine as an Entity of type VirtualMachine and translates its vSphere
 * power state into the application's PowerState once, at construction.
 */
package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.VirtualMachine.PowerState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachinePowerState;

public class VM extends Entity {
    private PowerState powerState;

    public VM(final String name, final ManagedObjectReference mor, final VirtualMachinePowerState vmPowerState) {
        super(name, mor, Entity.Type.VirtualMachine);
        // Each listed vSphere state maps to the matching PowerState. Any state not listed leaves
        // powerState null.
        switch (vmPowerState) {
            case poweredOff:
                powerState = PowerState.PoweredOff;
                break;
            case poweredOn:
                powerState = PowerState.PoweredOn;
                break;
            case suspended:
                powerState = PowerState.Suspended;
                break;
        }
    }

    public PowerState getPowerState() {
        return powerState;
    }
}
