/*
 * Keeps a map of sites for each cluster reference string and persists the whole collection by Java
 * serialization to the file named by SITES_FILE under install.dir. getSites loads the file on
 * first use, creates two default sites for any cluster that has none and saves at once. updateSite
 * copies changes into a stored site and saves again. Both public methods are synchronized on the
 * instance, so their reads and writes of the shared map do not interleave.
 */
package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.Site;
import com.soltevo.mcpv.data.Site.SiteId;
import com.soltevo.mcpv.exception.ZapiException;
import com.soltevo.mcpv.server.MCPVProperties.PropName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SiteProvider {
    private final Logger logger = Logger.getLogger(SiteProvider.class);
    /**
     * Null until a getSites call returns normally; after that it stays non-null.
     */
    protected HashMap <String, Map<SiteId, Site>> clusterMap;
    private final String sitesFile;
    /**
     * Constructor
     */
    public SiteProvider(MCPVProperties mcpvProps){
        // read the name of the siteFile property
        this.sitesFile = mcpvProps.getProperty(PropName.SITES_FILE);
    }

    /**
     * Returns the site map of the given cluster, creating default sites if there are none.
     * 
     * @param clusterMor cluster MOR key
     * @return site map object
     */
    public synchronized Map<SiteId, Site> getSites(String clusterMor) throws ZapiException {

        logger.info("Executing getSites.");

        //If clusterMap is null, read the sites from an ser file. If the file
        //is not found, an empty map is created here. 
        if(clusterMap == null){
            readSites();
            if(clusterMap == null)
                clusterMap = new HashMap<String, Map<SiteId, Site>>();
        }
        
        Map<SiteId, Site> siteMap = clusterMap.get(clusterMor);
        // An empty stored map counts as missing, so a cluster saved with zero sites gets SITE_1
        // and SITE_2 again.
        if(siteMap == null || siteMap.size() <= 0){
            siteMap = new HashMap<SiteId, Site>(2);
                
            siteMap.put(SiteId.SITE_1, new Site(SiteId.SITE_1, clusterMor, "Site 1", null, true));
            siteMap.put(SiteId.SITE_2, new Site(SiteId.SITE_2, clusterMor, "Site 2", null, true));
            clusterMap.put(clusterMor, siteMap);
            saveSites();
        }
    
        logger.debug("getSites completed.");
        return siteMap;
    }
    
    /**
     * Expects getSites to have already loaded the map and created the site's cluster entry, and
     * expects the site id to exist there; the incoming values are copied onto the stored object,
     * which is then returned.
     */
    public synchronized Site updateSite(Site site) throws ZapiException {
        Map<SiteId, Site> siteMap = clusterMap.get(site.getClusterMor());
        Site siteToBeUpdated = siteMap.get(site.getId());
        siteToBeUpdated.copyFrom(site);
        saveSites();
        return siteToBeUpdated;
    }

    /**
     * Writes out the sites collection to an ser file
     */
    private void saveSites(){
        logger.info("Executing saveSites");

        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try
        {
            // The file is rewritten with every cluster's sites, not only the changed cluster; an
            // IOException is logged and not rethrown, so callers cannot tell the save failed.
            File file = getSitesFile();
            fileOut = new FileOutputStream(file);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(clusterMap);
        } 
        catch(IOException ex)
        {
            logger.error("saveSites failed with IOException.", ex);
        }
        finally {
            if (out != null) {
                try {
                    // The object stream is closed before the file stream under it; closing it
                    // flushes any buffered bytes first.
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        logger.debug("saveSites completed.");
    }
    
    protected File getSitesFile() throws FileNotFoundException {
    	String installDir = System.getProperty("install.dir");
        return new File(installDir, this.sitesFile);
    }

    /**
     * Reads a prior set of sites, if there are any, from an ser file into
     * the clusterMap
     */
    private void readSites() throws ZapiException {
        logger.info("Executing readSites.");
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        try
        {
            File file = getSitesFile();
            fileIn = new FileInputStream(file);
            in = new ObjectInputStream(fileIn);

            @SuppressWarnings("unchecked")
            HashMap <String, Map<SiteId, Site>> deSerializedObjects = (HashMap <String, Map<SiteId, Site>>) in.readObject();
            clusterMap = deSerializedObjects;
        }catch(FileNotFoundException ex){
            logger.debug("Ignoring FileNotFoundException");
            return;
        } catch(Exception ex) {
            logger.error("Failed to read sites", ex);
            throw new ZapiException("Failed to read sites");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        logger.debug("readSites completed.");
    }
}
