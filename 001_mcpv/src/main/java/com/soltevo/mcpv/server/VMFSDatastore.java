/*
 * Describes a datastore by adding a serial and a disk name to the fields inherited from
 * MCPVDatastore. toString prints these together with the name, MOR and VM list for logs.
 */
package com.soltevo.mcpv.server;

public class VMFSDatastore extends MCPVDatastore {
    private final String serial;
    private final String diskName;

    public VMFSDatastore(final String name, final String serial, final String diskName) {
        super(name);
        this.diskName = diskName;
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }

    public String getDiskName() {
        return diskName;
    }

    @Override
    public String toString() {
        // Output has the form "VMFSDatastore [name=..., mor=..., disk=..., serial=..., vms=...]".
        StringBuilder builder = new StringBuilder();
        builder.append("VMFSDatastore [name=");
        builder.append(name);
        builder.append(", mor=");
        builder.append(mor);
        builder.append(", disk=");
        builder.append(diskName);
        builder.append(", serial=");
        builder.append(serial);
        builder.append(", vms=");
        builder.append(vms);
        builder.append("]");
        return builder.toString();
    }
}
