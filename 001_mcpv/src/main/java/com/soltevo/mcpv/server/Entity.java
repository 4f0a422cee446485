/*
 * Base type for vSphere inventory objects, holding a display name, a kind from Type and the
 * managed object reference flattened to a string.
 */
package com.soltevo.mcpv.server;

import com.vmware.vim25.ManagedObjectReference;

public class Entity {
    
    public enum Type {
        ManagedEntity,
        VirtualMachine,
        ComputeResource,
        ClusterComputeResource,
        HostSystem,
    }
    
    private final String name;
    private final String mor;
    private final Type type;
    
    public Entity(String name, ManagedObjectReference mor, Type type) {
        this.name = name;
        // Stored as type:value; for example, a reference of type HostSystem with value host-12
        // becomes HostSystem:host-12. A null reference throws NullPointerException here.
        this.mor = mor.getType() + ":" + mor.get_value();
        this.type = type;
    }
    
    public String getName() {
        return name;
    }

    public String getMor() {
        return mor;
    }

    public Type getType() {
        return type;
    }
    
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(type);
        builder.append(" [name=");
        builder.append(name);
        builder.append(", mor=");
        builder.append(mor);
        builder.append("]");
        return builder.toString();
    }
}
