/*
 * Declares the storage system operations a cluster needs: loading the connected systems for a
 * cluster reference keyed by string, editing one from credentials, removing one, running takeover
 * or giveback, and reloading one; the list-returning calls yield inventory items.
 */
package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.Filer;
import com.soltevo.mcpv.data.FilerCred;
import com.soltevo.mcpv.data.InventoryItem;
import com.soltevo.mcpv.exception.ZapiException;

import java.util.ArrayList;
import java.util.Map;

public interface FilerProvider {
    
    public Map<String, ConnectedFiler> loadFilers(String clusterMor) throws Exception;
    
    public Filer editFiler(FilerCred filerCred, boolean update) throws ZapiException;

    public ArrayList<InventoryItem> removeFiler(Filer filer) throws ZapiException;
    
    public ArrayList<InventoryItem> takeover(ConnectedFiler cFiler, boolean force) throws ZapiException;
    
    public ArrayList<InventoryItem> giveback(ConnectedFiler cFiler, boolean force) throws ZapiException;
    
    public void loadFiler(ConnectedFiler cFiler) throws ZapiException;
}
