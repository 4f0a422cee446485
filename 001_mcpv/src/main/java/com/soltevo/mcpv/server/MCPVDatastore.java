package com.soltevo.mcpv.server;

import java.util.Set;

/**
 * A datastore of the cluster that lies on a storage controller, with the VMs placed on it.
 */
public abstract class MCPVDatastore {
    protected final String name;
    protected String mor;
    protected Set<VM> vms;

    public MCPVDatastore(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getMor() {
        return mor;
    }

    public void setMor(String mor) {
        this.mor = mor;
    }

    public Set<VM> getVms() {
        return vms;
    }

    public void setVms(Set<VM> vms) {
        this.vms = vms;
    }
}
