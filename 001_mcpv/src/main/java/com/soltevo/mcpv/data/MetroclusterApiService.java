package com.soltevo.mcpv.data;

import com.soltevo.mcpv.exception.McpvApiException;

/**
 * <code>MetroclusterApiService</code> interface defines operations that web services can implement for
 * supporting MetroClusters with VMWare.
 */
public interface MetroclusterApiService {
	/**
	 * Get the inventory item result for a data object.
	 * @param moref MoRef value of the data object.
	 * @param userName vCenter login user name.
	 * @return The retrieved inventory item result.
	 * @throws McpvApiException
	 */
	public InventoryItemResult getInventoryItemResult(String moref, String userName) throws McpvApiException;
	
	/**
	 * Get the inventory item for a data object.
	 * @param moref MoRef value of the data object.
	 * @return The retrieved inventory item.
	 * @throws McpvApiException
	 */
	public InventoryItem getInventoryItem(String moref) throws McpvApiException;
	
	/**
	 * Update administrative site attributes.
	 * @param site New site object to replace the current one with.
	 * @return The resulting inventory item.
	 * @throws McpvApiException
	 */	
	public InventoryItem updateSiteOperation(Site site) throws McpvApiException;
	
	/**
	 * Add a filer.
	 * @param filerCred <code>FilerCred</code> object holding the filer's credentials.
	 * @return <code>InventoryItem</code> object holding the updated information.
	 * @throws McpvApiException
	 */
	public InventoryItem addFilerOperation(FilerCred filerCred, String moref) throws McpvApiException;
	
	/**
	 * Remove a filer.
	 * @param filer <code>Filer</code> object to remove.
	 * @return <code>InventoryItem</code> object holding the updated information.
	 * @throws McpvApiException
	 */
	public InventoryItem removeFilerOperation(Filer filer, String moref) throws McpvApiException;

	/**
	 * Update a filer.
	 * @param filerCred <code>FilerCred</code> object holding the filer's credentials.
	 * @return <code>InventoryItem</code> object holding the updated information.
	 * @throws McpvApiException
	 */
	public InventoryItem updateFilerOperation(FilerCred filerCred, String moref) throws McpvApiException;
	
	/**
	 * Obtain information about the hosts that could be assigned to the configured sites.
	 * @return <code>SiteHostAssignmentResult</code> object holding the available hosts.
	 * @throws McpvApiException
	 */
	public SiteHostAssignmentResult getAvailableHosts(String moref) throws McpvApiException;
	
	/**
	 * Update the sites' lists of associated hosts.
	 * @return <code>InventoryItem</code> object describing the state after the update.
	 * @throws McpvApiException
	 */
	public InventoryItem configureSiteHostsOperation(Site siteA, Site siteB, String moref) throws McpvApiException; 

	/**
	 * Initiate a migrate operation of virtual machines to a site.
	 * @param targetSite <code>Site</code> the virtual machines are to be relocated to
	 * @return The status of the migrate operation.
	 * @throws McpvApiException
	 */
	public MigrateStatus migrateOperation(String moref, Site targetSite) throws McpvApiException;
	
	/**
	 * Initiate a takeover operation.
	 * @param filer filer the operation applies to
	 * @param forced true for forcible takeover, false for non-forcible takeover
	 * @return New inventory item representation after issuing the operation.
	 */
	public InventoryItem takeOverOperation(String moref, Filer filer, Boolean forced) throws McpvApiException;
	
	/**
	 * Initiate a giveback operation.
	 * @param filer filer the operation applies to
	 * @param forced true for a forced giveback, else false.
	 * @return New inventory item representation after issuing the operation.
	 */
	public InventoryItem giveBackOperation(String moref, Filer filer, Boolean forced) throws McpvApiException;
	
	/**
	 * Get the inventory item for a data object, limited to one site.
	 * @param moref MoRef value of the data object.
	 * @param siteId the site, such as SITE_1.
	 * @return The retrieved inventory item.
	 * @throws McpvApiException
	 */
	public InventoryItem getInventoryItem(String moref, String siteId) throws McpvApiException;
}
