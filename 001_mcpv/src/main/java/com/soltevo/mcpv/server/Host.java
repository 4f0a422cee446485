/*
 * A vSphere host system entity carrying its VMs, its site and whether it was in maintenance mode
 * when built.
 */
package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.Site.SiteId;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;

public class Host extends Entity {
    
    /**
     * getVms returns this list itself, so callers see and can change it; addVm appends without
     * checking for duplicates.
     */
    private final ArrayList<VM> vms = new ArrayList<VM>();
    /**
     * Null until setSiteId is called.
     */
    private SiteId siteId;
    private boolean isInMaintenanceMode;

    public Host(String name, ManagedObjectReference mor, boolean isInMaintenanceMode) {
        super(name, mor, Type.HostSystem);
        this.isInMaintenanceMode = isInMaintenanceMode;
    }

    public ArrayList<VM> getVms() {
        return vms;
    }

    public void addVm(VM vm) {
        this.vms.add(vm);
    }
    
    public void setSiteId(SiteId siteId) {
        this.siteId = siteId;
    }

    public SiteId getSiteId() {
        return siteId;
    }

    public boolean isInMaintenanceMode() {
        return isInMaintenanceMode;
    }
    
}
