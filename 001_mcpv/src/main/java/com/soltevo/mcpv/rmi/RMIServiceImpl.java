/*
 * Exposes the MetroclusterApiService operations over Spring's HTTP invoker: each HTTP request
 * first copies the vSphere session id and service URL onto one shared VMWareSession, then the
 * exporter runs the requested method. Methods set the session's moref and delegate to the injected
 * VCenterInventoryProvider and SiteProvider. They turn provider failures into McpvApiException,
 * and most changing operations end by returning a rebuilt inventory tree from loadInventory. Filer
 * add, edit, remove, takeover and giveback also send EMS events through AsupUtil. Every method is
 * synchronized on the instance, because they all read or overwrite the same session object.
 */
package com.soltevo.mcpv.rmi;

import com.soltevo.mcpv.data.Filer;
import com.soltevo.mcpv.data.FilerCred;
import com.soltevo.mcpv.data.InventoryItem;
import com.soltevo.mcpv.data.InventoryItemResult;
import com.soltevo.mcpv.data.MetroclusterApiService;
import com.soltevo.mcpv.data.MigrateStatus;
import com.soltevo.mcpv.data.PrivId;
import com.soltevo.mcpv.data.Site;
import com.soltevo.mcpv.data.SiteHostAssignmentResult;
import com.soltevo.mcpv.data.VMWareSession;
import com.soltevo.mcpv.exception.McpvApiException;
import com.soltevo.mcpv.exception.ZapiException;
import com.soltevo.mcpv.server.Cluster;
import com.soltevo.mcpv.server.SiteProvider;
import com.soltevo.mcpv.server.VCenterInventoryProvider;
import com.soltevo.mcpv.server.asup.AsupCategoryEnum;
import com.soltevo.mcpv.server.asup.AsupLogEnum;
import com.soltevo.mcpv.server.asup.AsupUtil;
import com.soltevo.mcpv.server.register.ApplicationConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;

/**
 * Implementation of the MetroclusterApiService
 * This is where the server side functionality to carry out the client request is implemented and the handleRequest method to get the vmwareSession and sessionId are implemented
 */
public class RMIServiceImpl extends HttpInvokerServiceExporter implements MetroclusterApiService, McpvConstants
{
  private static final Logger _logger = Logger.getLogger(RMIServiceImpl.class);
  /**
   * Mutable per-instance state shared by every call: handleRequest fills in the session id and
   * URL, and each operation overwrites the moref before calling the inventory provider, so
   * concurrent use relies on the synchronized methods.
   */
  protected VMWareSession vmwareSession = new VMWareSession();
  /**
   * Builds and sends the EMS event messages for filer and failover operations; callers decide
   * whether a sending failure aborts the operation.
   */
  protected AsupUtil asupUtil = new AsupUtil();

  /**
   * Injected by Spring; supplies tree models, privileges, clusters and the filer, migrate,
   * takeover and giveback actions, mostly driven by the shared session.
   */
  @Autowired
  protected VCenterInventoryProvider inventoryProvider;
  /**
   * Injected by Spring; reads and stores the two Site records kept for a cluster moref.
   */
  @Autowired
  protected SiteProvider siteProvider;

  @Override
  public synchronized void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    _logger.info("Executing handleRequest");
    // The raw parameter is wrapped as a cookie-style value, so sessionId abc becomes
    // vmware_soap_session="abc"; a missing parameter yields the text null inside the quotes.
    vmwareSession.setSessionID("vmware_soap_session=\"" + request.getParameter("sessionId") + "\"");
    vmwareSession.setServiceURL(request.getParameter("serviceUrl"));
    // The exporter decodes the remote invocation, runs the target method and writes the result
    // within this call, so holding the lock keeps another request from replacing the session
    // values mid-operation.
    super.handleRequest(request, response);
  }

  @Override
  public synchronized InventoryItemResult getInventoryItemResult(String moref, String userName) throws McpvApiException
  {
    // The user name is only logged; privileges come from the session set up by handleRequest, not
    // from this argument.
    _logger.info("VCenter userName: " + userName);
    _logger.info("Executing getInventoryItemResult");
    InventoryItemResult inventoryItemResult = new InventoryItemResult();
    try
    {
      // Both steps set the same moref on the shared session; the reentrant lock lets these nested
      // synchronized calls proceed.
      inventoryItemResult.setInventoryItem(getInventoryItem(moref));
      inventoryItemResult.setPrivileges(createPrivileges(moref));
    }
    catch(Exception ex)
    {
      _logger.error("Exception in fetch InventoryItemResult " + ex.getMessage());
      throw new McpvApiException(ex.getMessage());
    }
    _logger.debug("Returned getInventoryItem is " + inventoryItemResult.getInventoryItem());
    _logger.info("Returned getPrivileges size is " + inventoryItemResult.getPrivileges().length);
    return inventoryItemResult;
  }

  /**
   * Asks the provider for the session user's privileges on the moref and flattens the PrivId set
   * into an array of id strings, in the set's iteration order; an empty set gives an empty array,
   * and any failure is rewrapped as McpvApiException carrying the cause's message.
   */
  private synchronized String[] createPrivileges(String moref) throws McpvApiException
  {
    HashSet<PrivId> privIds = null;
    String[] privileges = null;
    try
    {
      vmwareSession.setMoref(moref);
      privIds = inventoryProvider.getUserPrivileges(vmwareSession);
      privileges = new String[privIds.size()];
      int i = 0;
      for (PrivId privId : privIds)
        privileges[i++] = privId.getId();
    }
    catch(Exception ex)
    {
      _logger.error("Exception in creating privileges " + ex.getMessage());
      throw new McpvApiException(ex.getMessage());
    }
    return privileges;
  }

  @Override
  public synchronized InventoryItem getInventoryItem(String moref) throws McpvApiException
  {
    _logger.info("Executing getInventoryItem()");
    InventoryItem inventoryItem = null;
    try
    {
      vmwareSession.setMoref(moref);
      // Passes null where the site-specific overload passes a site id, and false where
      // loadInventory passes true.
      inventoryItem = inventoryProvider.getTreeModel(vmwareSession, null, false);
      // Must run on the built tree before it is returned, so the client receives the site array
      // alongside the tree.
      inventoryItem.createInventorySiteArray();
    }
    catch(Exception ex)
    {
      _logger.error("Exception in fetch InventoryItems " + ex.getMessage());
      throw new McpvApiException(ex.getMessage());
    }
    _logger.debug("Returned InventoryItem is " + inventoryItem.toTree(" "));
    return inventoryItem;
  }

  @Override
  public synchronized InventoryItem updateSiteOperation(Site site) throws McpvApiException
  {
    _logger.info("Executing updateSiteOperation - site: " + site.toString());
    Site updatedSite = null;
    try
    {
      // The client sends the site id as a string; it is converted to the Site.SiteId constant that
      // siteProvider works with.
      site.setId(Site.SiteId.valueOf(site.getSiteIdStr()));
      try
      {
        if (site.isUseRegex())
        {
          String hostPattern = site.getHostPattern();
          if(hostPattern == null)
          {
            // This throw lands in the catch just below and is re-thrown with the same text, as is
            // any PatternSyntaxException from compiling an invalid pattern.
            throw new McpvApiException("Please enter valid regular expression.");
          }
          else 
          { 
            // Compiled only to validate the expression; the Pattern is discarded.
            Pattern.compile(hostPattern);
          }
        }
      }
      catch (Exception e)
      {
        throw new McpvApiException("Please enter valid regular expression.");
      }

      // The client's host array is copied into a set, which drops repeated names, e.g. [h1, h2,
      // h1] becomes {h1, h2}; with a null or empty array the site's existing hosts are left as
      // they are.
      if (site.getSiteHosts() != null && site.getSiteHosts().length > 0)
      {
        HashSet<String> hosts = new HashSet<String>();
        for (int i= 0; i < site.getSiteHosts().length; ++i)
        {
          _logger.debug("site.getSiteHosts()[i] "  + site.getSiteHosts()[i] );
          hosts.add(site.getSiteHosts()[i]);
        }
        site.setHosts(hosts);
      }
      updatedSite = siteProvider.updateSite(site);
      // Fills the string form of the id back onto the returned site; the method still returns the
      // reloaded inventory, not this site.
      updatedSite.setSiteIdStr(updatedSite.getId().toString());
    }
    catch(ZapiException ex)
    {
      _logger.error("Exception in update Site " + ex.getMessage());
      throw new McpvApiException(ex.getMessage());
    }
    _logger.debug("Returned Site is " + updatedSite.toString());
    // Reloads the inventory for the cluster named on the request's site object.
    return loadInventory(site.getClusterMor());
  }

  @Override
  public synchronized InventoryItem addFilerOperation(FilerCred filerCred, String moref) throws McpvApiException
  {
    _logger.info("Executing addFilerOperation");

    return addOrEditFilerOperation(filerCred, moref, false);
  }

  /**
   * Never returns normally: every branch throws. Known ZapiException types become fixed
   * user-facing messages from the constants. CONNECTION_FAILURE keeps the original message, and
   * unlisted types get SERVER_ERROR_MESSAGE.
   */
  private synchronized void setExceptionStatusForFiler(ZapiException ze) throws McpvApiException
  {
    switch (ze.getType())
    {
    case AUTHENTICATION_FAILURE:
      _logger.error("Exception in add Filer " + ze.getMessage());
      throw new McpvApiException(AUTHENTICATION_FAILURE_ERROR_MESSAGE);
    case UNKNOWN_HOST:
      _logger.error("Exception in add Filer " + ze.getMessage());
      throw new McpvApiException(CONTROLLER_NOT_FOUND_ERROR_MESSAGE);
    case DUPLICATE_CONTROLLER:
      _logger.error("Exception in add Filer " + ze.getMessage());
      throw new McpvApiException(DUPLICATE_CONTROLLER_ERROR_MESSAGE);
    case CONNECTION_FAILURE:
      _logger.error("Exception in add Filer " + ze.getMessage());
      throw new McpvApiException(ze.getMessage());
    case HAS_NO_MANAGEMENT_IP:
      _logger.error("Exception in edit Filer " + ze.getMessage());
      throw new McpvApiException(HAS_NO_MANAGEMENT_IP);
    default:
      _logger.error("Exception in add Filer " + ze.getMessage());
      throw new McpvApiException(SERVER_ERROR_MESSAGE);
    }  
  }

  @Override
  public synchronized InventoryItem removeFilerOperation(Filer filer, String moref) throws McpvApiException
  {
    _logger.info("Executing removeFilerOperation");
    try
    {
      // The provider locates the filer through its cluster moref, so it is set from the argument
      // before removal.
      filer.setClusterMor(moref);
      inventoryProvider.removeFiler(filer);
    }
    catch(Exception ex)
    {
      _logger.error("Exception in remove Filer " + ex.getMessage());
      throw new McpvApiException(ex.getMessage());
    }

    // The filer is already removed at this point, so a failure to build or send the EMS event is
    // only logged and the refreshed inventory is still returned.
    try
    {
      String message = asupUtil.formatMessage(ApplicationConstants.REMOVE_STORAGE_SYSTEM, filer.getName(), filer.getSite().getName());
      String eventId = "90603"; 
      FilerCred filerCred = createFilerCredFromFiler(filer);
      _logger.debug("Log in filer ["+filerCred.toString()+"]for asup with message " + message);
      asupUtil.emsLogger(filerCred, message, eventId, AsupCategoryEnum.CONFIGURATION, AsupLogEnum.INFO);
    }
    catch(Exception ex)
    {
      _logger.error("Exception in log asup message in Filer " + ex.getMessage());
    }
    return loadInventory(moref);
  }

  @Override
  public synchronized InventoryItem updateFilerOperation(FilerCred filerCred, String moref) throws McpvApiException
  {
    _logger.info("Executing updateFilerOperation");
    return addOrEditFilerOperation(filerCred, moref, true);
  }

  /**
   * Shared path for add and edit. isUpdateFiler selects updateFiler or addFiler, and also the EMS
   * message. An add event carries the filer name and site name, an edit event only the name.
   */
  private synchronized InventoryItem addOrEditFilerOperation(FilerCred filerCred, String moref, boolean isUpdateFiler) throws McpvApiException
  {
    _logger.info("Executing addOrEditFilerOperation");
    Filer filer = null;
    try
    {
      // A null site id string leaves the credential's site id untouched.
      if (filerCred.getSiteIdStr() != null)
      {
        filerCred.setSiteId(Site.SiteId.valueOf(filerCred.getSiteIdStr()));
      }

      filerCred.setClusterMor(moref);
      if (isUpdateFiler)
      {
        filer = inventoryProvider.updateFiler(filerCred);
      }
      else
      {
        filer = inventoryProvider.addFiler(filerCred);
      }

      // The provider can report failure on the returned Filer instead of throwing. The mapped
      // McpvApiException is then caught below as a plain Exception and rethrown as a new
      // McpvApiException with the mapped message text.
      if (filer.getException() != null)
        setExceptionStatusForFiler(filer.getException());
    }
    catch(Exception ex)
    {
      if (ex instanceof ZapiException)
      {
        // Throws, so the generic handling after it applies only to exceptions that are not
        // ZapiException.
        setExceptionStatusForFiler((ZapiException)ex);
      } 
      _logger.error("Exception in add Filer " + ex.getMessage());
      throw new McpvApiException(ex.getMessage());
    }

    String message = null;
    String eventId = null;
    // EMS failures in either branch are only logged; the filer change has already succeeded and
    // the refreshed inventory is still returned.
    if (isUpdateFiler)
    {
      try
      {
        message = asupUtil.formatMessage(ApplicationConstants.MODIFY_STORAGE_SYSTEM, filer.getName());
        eventId = "90602";
        _logger.debug("Log in filer ["+filerCred.toString()+"] for asup with message "+ message);
        asupUtil.emsLogger(filerCred, message, eventId, AsupCategoryEnum.CONFIGURATION, AsupLogEnum.INFO);
      }
      catch(Exception ex)
      {
        _logger.error("Exception in log asup message in Filer " + ex.getMessage());
      }
    }
    else
    {
      try
      {
        message = asupUtil.formatMessage(ApplicationConstants.ADD_STORAGE_SYSTEM, filer.getName(), filer.getSite().getName());
        eventId = "90601";
        _logger.debug("Log in filer ["+filerCred.toString()+"] for asup with message " + message);
        asupUtil.emsLogger(filerCred, message, eventId, AsupCategoryEnum.CONFIGURATION, AsupLogEnum.INFO);
      }
      catch(Exception ex)
      {
        _logger.error("Exception in log asup message in Filer " + ex.getMessage());
      }
    }
    _logger.debug("Returned storage system is " + filer.toTree(" "));
    return loadInventory(moref);
  }

  @Override
  public synchronized SiteHostAssignmentResult getAvailableHosts(String moref) throws McpvApiException
  {
    _logger.info("inside getAvailableHosts() - moreof: " + moref);
    ArrayList<String> unassignedHosts = null;
    ArrayList<String> siteA = null;
    ArrayList<String> siteB = null;
    Cluster cluster = null;
    try
    {
      // Host lists come from the cluster, and the two Site records come from siteProvider.
      vmwareSession.setMoref(moref);
      cluster = inventoryProvider.getCluster(moref);
      unassignedHosts = cluster.getUnassignHost();
      siteA = cluster.getHosts(Site.SiteId.SITE_1);
      siteB = cluster.getHosts(Site.SiteId.SITE_2);
    }
    catch(Exception ex)
    {
      _logger.error("Exception in fetch unassignedHosts " + ex.getMessage());
      throw new McpvApiException(ex.getMessage());
    }

    SiteHostAssignmentResult siteHostAssignmentResult = new SiteHostAssignmentResult();

    try 
    {
      // The stored Site objects are returned with their id strings and host arrays overwritten
      // from the cluster's current host lists. Example: cluster hosts for SITE_1 [h1, h2] become
      // siteA.getSiteHosts() regardless of what the stored record held.
      Map<Site.SiteId, Site> sites = siteProvider.getSites(moref);

      siteHostAssignmentResult.setSiteA(sites.get(Site.SiteId.SITE_1));
      siteHostAssignmentResult.getSiteA().setSiteIdStr(Site.SiteId.SITE_1.toString());
      siteHostAssignmentResult.getSiteA().setSiteHosts(siteA.toArray(new String[siteA.size()]));
      siteHostAssignmentResult.setSiteB(sites.get(Site.SiteId.SITE_2));
      siteHostAssignmentResult.getSiteB().setSiteIdStr(Site.SiteId.SITE_2.toString());
      siteHostAssignmentResult.getSiteB().setSiteHosts(siteB.toArray(new String[siteB.size()]));
    } 
    catch (ZapiException e)
    {
      _logger.error("exception in fetching site data: " + e.getMessage());
      throw new McpvApiException(e.getMessage());
    }

    // Only the count of unassigned hosts is logged; the list is returned as fetched from the
    // cluster.
    _logger.debug("Unavailable hosts after removing dublicate hosts which was in siteB " + unassignedHosts.size());
    siteHostAssignmentResult.setAvailableHosts(unassignedHosts.toArray(new String[unassignedHosts.size()]));
    return siteHostAssignmentResult;
  }

  @Override
  public synchronized InventoryItem configureSiteHostsOperation(Site siteA, Site siteB, String moref) throws McpvApiException
  {
    _logger.info("Executing configureSiteHostsOperation - siteA.getSiteIdStr: " + siteA.getSiteIdStr() + " siteB.getSiteIdStr: " + siteB.getSiteIdStr());
    try
    {
      vmwareSession.setMoref(moref);
      // A null id string leaves that site's id as it arrived.
      if (siteA.getSiteIdStr() != null)
        siteA.setId(Site.SiteId.valueOf(siteA.getSiteIdStr()));
      if (siteB.getSiteIdStr() != null)
        siteB.setId(Site.SiteId.valueOf(siteB.getSiteIdStr()));
      ArrayList<String> siteAhosts = null;

      // Host arrays are copied into mutable lists; a null array is passed to the Site constructor
      // as a null list.
      if (siteA.getSiteHosts() != null)
        siteAhosts = new ArrayList<String>(Arrays.asList(siteA.getSiteHosts()));
      ArrayList<String> siteBhosts = null;

      if (siteB.getSiteHosts() != null)
        siteBhosts = new ArrayList<String>(Arrays.asList(siteB.getSiteHosts()));

      // Each site is rebuilt bound to the cluster moref before saving. siteA is saved before
      // siteB, so a failure on siteB arrives after siteA's update has been made.
      siteA = new Site(siteA, moref, siteAhosts);
      siteA = siteProvider.updateSite(siteA);
      _logger.debug("updated siteA is " + siteA.toString());
      siteB = new Site(siteB, moref, siteBhosts);
      siteB = siteProvider.updateSite(siteB);
      _logger.debug("updated siteB is " + siteB.toString());
    }
    catch(Exception ex)
    {
      _logger.error("Exception in configure site hosts " + ex.getMessage());
      throw new McpvApiException(ex.getMessage());
    }
    return loadInventory(moref);
  }

  @Override
  public synchronized MigrateStatus migrateOperation(String moref, Site site) throws McpvApiException
  {
    _logger.info("Executing migrateOperation with Moref " + moref + " and site " + site.getSiteIdStr());
    MigrateStatus migrateStatus = null;
    try
    {
      vmwareSession.setMoref(moref);
      if (site.getSiteIdStr() != null)
        site.setId(Site.SiteId.valueOf(site.getSiteIdStr()));
      // Unlike the other changing operations, this returns the provider's MigrateStatus directly
      // and does not reload the inventory.
      migrateStatus = inventoryProvider.migrate(vmwareSession, site);
    }
    catch(Exception ex)
    {
      _logger.error("Exception in Evacuate all VMs " + ex.getMessage());
      throw new McpvApiException(ex.getMessage());
    }
    return migrateStatus;
  }

  @Override
  public synchronized InventoryItem takeOverOperation(String moref, Filer filer, Boolean force) throws McpvApiException
  {
    _logger.info("TakeOverOperation with Moref " + moref + " force " + force + "and filer " + filer.toString());
    ArrayList<InventoryItem> items = null; 
    String message = null;
    String eventId = null;
    FilerCred filerCred = null;
    try
    {
      vmwareSession.setMoref(moref);
      filer.setClusterMor(moref);
      // The start event is sent inside the try, so if building or sending it fails, the takeover
      // is not attempted. The catch then sends a failure event instead.
      message = asupUtil.formatMessage(ApplicationConstants.TAKE_OVER_STARTED, filer.getName(), filer.getPartnerName());
      eventId = "90604";
      filerCred = createFilerCredFromFiler(filer);
      _logger.debug("Log in filer ["+filer.toString()+"] for asup with message " + message);
      asupUtil.emsLogger(filerCred, message, eventId, AsupCategoryEnum.FAIL_OVER, AsupLogEnum.INFO);
      items = inventoryProvider.takeover(filer, force);

      ZapiException ze = null;
      // Scans the returned items for the first Filer carrying an exception and skips anything
      // else. Example: [host, filerA without error, filerB with error] leaves ze as filerB's
      // exception; with no failing Filer it stays null.
      for(InventoryItem item : items)
      {
        if(!(item instanceof Filer))
          continue;
        ze = ((Filer)item).getException();
        if (ze != null)
          break;
      }

      if (ze != null)
      {
        message = asupUtil.formatMessage(ApplicationConstants.TAKE_OVER_FAILED, filer.getName(), filer.getPartnerName(), ze.getMessage());
        eventId = "90605"; 
        filerCred = createFilerCredFromFiler(filer);
        _logger.debug("Log in filer ["+filer.toString()+"] for asup with message " + message);
        asupUtil.emsLogger(filerCred, message, eventId, AsupCategoryEnum.FAIL_OVER, AsupLogEnum.ERROR);
        // Only authentication and unknown-host failures are mapped to fixed messages; other types
        // pass the provider's message through.
        switch (ze.getType())
        {
        case AUTHENTICATION_FAILURE:
          _logger.error("Exception in takeover operation " + ze.getMessage());
          throw new McpvApiException(AUTHENTICATION_FAILURE_ERROR_MESSAGE); 
        case UNKNOWN_HOST:
          _logger.error("Exception in takeover operation " + ze.getMessage());
          throw new McpvApiException(CONTROLLER_NOT_FOUND_ERROR_MESSAGE); 
        default:
          throw new McpvApiException(ze.getMessage());
        }
      }

      message = asupUtil.formatMessage(ApplicationConstants.TAKE_OVER_SUCCESSFUL, filer.getName(), filer.getPartnerName());
      eventId = "90606";
      filerCred = createFilerCredFromFiler(filer);
      _logger.debug("Log in filer ["+filer.toString()+"] for asup with message " + message);
      asupUtil.emsLogger(filerCred, message, eventId, AsupCategoryEnum.FAIL_OVER, AsupLogEnum.INFO);
      // A McpvApiException from this reload is re-thrown by the catch below without a failure
      // event, even though the success event was already sent.
      return loadInventory(moref);
    }
    catch(Exception ex)
    {
      _logger.error("Exception in takeOverOperation " + ex.getMessage());
      if (ex instanceof McpvApiException)
        throw (McpvApiException) ex; // its EMS message was sent already
      // Reached for exceptions from the start event, the takeover call or the success event.
      // Sending the failure event is best-effort, and the original message is what reaches the
      // client.
      try
      {
        message = asupUtil.formatMessage(ApplicationConstants.TAKE_OVER_FAILED, filer.getName(), filer.getPartnerName(), ex.getMessage());
        eventId = "90605";
        filerCred = createFilerCredFromFiler(filer);
        _logger.debug("Log in filer ["+filer.toString()+"] for asup with message " + message);
        asupUtil.emsLogger(filerCred, message, eventId, AsupCategoryEnum.FAIL_OVER, AsupLogEnum.ERROR);
      }
      catch(Exception e)
      {
        _logger.error("Exception in log asup message " + e.getMessage()); 
      }
      throw new McpvApiException(ex.getMessage());
    }
  }

  @Override
  public synchronized InventoryItem giveBackOperation(String moref, Filer filer, Boolean force) throws McpvApiException
  {
    _logger.info("GiveBackOperation with Moref " + moref + " force " + force + " and filer " + filer.toString());
    ArrayList<InventoryItem> items = null;
    String message = null;
    String eventId = null;
    FilerCred filerCred = null;
    try
    {
      vmwareSession.setMoref(moref);
      filer.setClusterMor(moref);
      message = asupUtil.formatMessage(ApplicationConstants.GIVE_BACK_STARTED, filer.getName(), filer.getPartnerName());
      eventId = "90607";
      filerCred = createFilerCredFromFiler(filer);
      _logger.debug("Log in filer ["+filer.toString()+"] for asup with message " + message);
      asupUtil.emsLogger(filerCred, message, eventId, AsupCategoryEnum.FAIL_OVER, AsupLogEnum.INFO);
      // Same sequence as takeover: start event, provider call, a scan for the first failing Filer,
      // then a success or failure event.
      items = inventoryProvider.giveback(filer, force);

      ZapiException ze = null;
      for(InventoryItem item:items)
      {
        if(!(item instanceof Filer))
          continue;
        ze = ((Filer)item).getException();
        if(ze != null)
          break;
      }

      if(ze != null)
      {
        message = asupUtil.formatMessage(ApplicationConstants.GIVE_BACK_FAILED, filer.getName(), filer.getPartnerName(), ze.getMessage());
        eventId = "90608";
        filerCred = createFilerCredFromFiler(filer);
        _logger.debug("Log in filer ["+filer.toString()+"] for asup with message " + message);
        asupUtil.emsLogger(filerCred, message, eventId, AsupCategoryEnum.FAIL_OVER, AsupLogEnum.ERROR);
        // Every giveback failure reported on a returned Filer becomes the single GIVEBACK_ERROR
        // message, unlike takeover, which maps some failure types.
        throw new McpvApiException(GIVEBACK_ERROR);
      }
      message = asupUtil.formatMessage(ApplicationConstants.GIVE_BACK_SUCCESSFUL, filer.getName(), filer.getPartnerName());
      eventId = "90609";
      filerCred = createFilerCredFromFiler(filer);
      _logger.debug("Log in filer ["+filer.toString()+"] for asup with message " + message);
      asupUtil.emsLogger(filerCred, message, eventId, AsupCategoryEnum.FAIL_OVER, AsupLogEnum.INFO);
      return loadInventory(moref);
    }
    catch(Exception ex)
    {
      _logger.error("Exception in giveBackOperation " + ex.getMessage());
      if (ex instanceof McpvApiException)
        throw (McpvApiException) ex; // its EMS message was sent already
      try
      {
        message = asupUtil.formatMessage(ApplicationConstants.GIVE_BACK_FAILED, filer.getName(), filer.getPartnerName(), ex.getMessage());
        eventId = "90608";
        filerCred = createFilerCredFromFiler(filer);
        _logger.debug("Log in filer ["+filer.toString()+"] for asup with message " + message);
        asupUtil.emsLogger(filerCred, message, eventId, AsupCategoryEnum.FAIL_OVER, AsupLogEnum.ERROR);
      }
      catch(Exception e) 
      {
        _logger.error("Exception in log asup message " + e.getMessage());
      }
      throw new McpvApiException(ex.getMessage());
    }
  }

  /**
   * Copies only the connection fields (hostname, username, password, SSL flag) that emsLogger is
   * given. Site id and cluster moref are not carried over.
   */
  private synchronized FilerCred createFilerCredFromFiler(Filer filer)
  {
    FilerCred filerCred = new FilerCred();
    filerCred.setHostname(filer.getHostname());
    filerCred.setUsername(filer.getUsername());
    filerCred.setPassword(filer.getPassword());
    filerCred.setSsl(filer.isSsl());
    return filerCred;
  }

  @Override
  public synchronized InventoryItem getInventoryItem(String moref, String siteId) throws McpvApiException
  {
    _logger.info("Executing getInventoryItem for site " + siteId);
    InventoryItem inventoryItem = null;
    try
    {
      vmwareSession.setMoref(moref);
      // The site id string is passed to the provider unchanged.
      inventoryItem = inventoryProvider.getTreeModel(vmwareSession, siteId, false);
      inventoryItem.createInventorySiteArray();
    }
    catch(Exception ex)
    {
      _logger.error("Exception in getInventoryItems " + ex.getMessage());
      throw new McpvApiException(ex.getMessage());
    }
    _logger.debug("Returned InventoryItem is " + inventoryItem.toTree(" "));
    return inventoryItem;
  }

  /**
   * Builds the tree that changing operations hand back to the client. It passes true as the third
   * argument, while the read-only getInventoryItem methods pass false.
   */
  private synchronized InventoryItem loadInventory(String moref) throws McpvApiException
  {
    _logger.info("Executing loadInventory");
    InventoryItem inventoryItem = null;
    try
    {
      vmwareSession.setMoref(moref);
      inventoryItem = inventoryProvider.getTreeModel(vmwareSession, null, true);
      inventoryItem.createInventorySiteArray();
    }
    catch(Exception ex)
    {
      _logger.error("Exception in fetch InventoryItems " + ex.getMessage());
      throw new McpvApiException(ex.getMessage());
    }
    _logger.debug("Returned InventoryItem is " + inventoryItem.toTree(" "));
    return inventoryItem;
  }
}
