package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.Filer;
import com.soltevo.mcpv.data.FilerCred;
import com.soltevo.mcpv.data.InventoryItem;
import com.soltevo.mcpv.data.MigrateStatus;
import com.soltevo.mcpv.data.PrivId;
import com.soltevo.mcpv.data.Site;
import com.soltevo.mcpv.data.VMWareSession;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Cluster inventory, filer management and privilege lookups for a VMware session.
 */
public interface InventoryProvider {
    /**
     * Returns InventoryItem tree model of the cluster.
     * 
     * @param session VMWare session; its MoRef names the cluster.
     * @param siteId Site to load, or null for the whole cluster.
     * @param autoReload True for the reload that follows an operation; controller errors are then not attached to the tree.
     * @return
     * @throws Exception
     */
    public InventoryItem getTreeModel(VMWareSession session, String siteId, boolean autoReload) throws Exception;
    
    /**
     * Returns cluster bean.
     * 
     * @param clusterMor Cluster MOR.
     * @return
     * @throws Exception
     */
    public Cluster getCluster(String clusterMor) throws Exception;
    
    /**
     * Adds a new filer to the cluster.
     * 
     * @param filerCred Filer credentials.
     * @return Filer.
     * @throws Exception
     */
    public Filer addFiler(FilerCred filerCred) throws Exception;

    /**
     * Updates the existing filer.
     * 
     * @param filerCred Filer credentials.
     * @return Filer.
     * @throws Exception
     */
    public Filer updateFiler(FilerCred filerCred) throws Exception;

    /**
     * Removes the filer from the cluster. Returns InventoryItems, the same type that takeover and
     * giveback return for refreshing the view.
     */
    public ArrayList<InventoryItem> removeFiler(Filer filer) throws Exception;

    /**
     * Performs vFiler units takeover operation.
     * 
     * @param filer Filer to perform takeover on.
     * @param force Force flag.
     * @return List of updated InventoryItems to refresh the view.
     * @throws Exception
     */
    public ArrayList<InventoryItem> takeover(Filer filer, boolean force) throws Exception;
    
    /**
     * Brings back the taken over vFiler units to the crashed filer once it's back online.
     * 
     * @param filer Filer to perform giveback on.
     * @param force Force flag.
     * @return List of updated InventoryItems to refresh the view.
     * @throws Exception
     */
    public ArrayList<InventoryItem> giveback(Filer filer, boolean force) throws Exception;

    /**
     * Runs a migration for the given site within the session and reports the result as a
     * MigrateStatus.
     */
    public MigrateStatus migrate(VMWareSession session, Site site) throws Exception;
    
    /**
     * Returns the session user's privileges. A HashSet holds each PrivId at most once.
     */
    public HashSet<PrivId> getUserPrivileges(VMWareSession session) throws Exception;
}
