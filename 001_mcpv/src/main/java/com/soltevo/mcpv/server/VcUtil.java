package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.PrivId;
import com.soltevo.mcpv.data.VFiler;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.ScsiLunDurableName;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * IO helper methods for talking with the VC
 *
 */
public class VcUtil {
	private static final Logger logger = Logger.getLogger(VcUtil.class);

	/**
	 * Storage info cache for VMFS disk-name to serial number resolution. It is filled lazily by
	 * getLunSerialNumber and nothing in this class removes entries, so each host's first listing is
	 * reused for the life of the process.
	 */
	private final static Map<ManagedObjectReference, HostStorageDeviceInfo> storageDeviceInfo =
		new HashMap<ManagedObjectReference, HostStorageDeviceInfo>();

	/**
	 * Callback run on a single managed object; implementations may throw any exception back to the
	 * caller.
	 */
	public static interface Visitor {
		void visit(ManagedObject mo) throws Exception;
	}

	/**
	 * Complete datastore listing
	 *
	 * @return
	 * @throws Exception
	 */
	public static List<Datastore> getDatastores(ServiceInstance si) throws Exception {
		// Only Datacenters that are direct children of the root folder are visited; datacenters
		// inside subfolders are not reached.
		List<Datastore> dss = new ArrayList<Datastore>();
		for (ManagedEntity dsMe : si.getRootFolder().getChildEntity()) {
			if (dsMe.getMOR().getType().equals("Datacenter")) {
				Datacenter datacenter = (Datacenter)getMo(si, dsMe.getMOR());
				if (datacenter != null) {
					for (Datastore datastore : datacenter.getDatastores()) {
						dss.add(datastore);
					}
				}
			}
		}
		return dss;
	}

	/*
	 * Only get the datastores of the filer's site cluster that belong to the filer
	 *
	 */
	public static List<MCPVDatastore> getDatastoresOnFiler(ServiceInstance serviceInst, VFiler filer) throws RemoteException {
		logger.info("Executing getDatastoresOnFiler: " + filer.getName());
		// The filer's site must carry a cluster MOR; a null MOR makes getMe return null and the
		// loop below then fails.
		ClusterComputeResource cluster = (ClusterComputeResource)getMe(serviceInst, filer.getSite().getClusterMor());

		List<MCPVDatastore> dss = new ArrayList<MCPVDatastore>();

		for (Datastore datastore : cluster.getDatastores()) {
			// formatMor gives "Type:value", e.g. "HostSystem:host-12", the same string form stored
			// by setMor.
			MCPVDatastore ds = findDatastore(formatMor(cluster.getMOR()), datastore, filer);
			if (ds != null) {
				//
				// Set MORs and VMs
				//
				HashSet<VM> vms = new HashSet<VM>();
				VirtualMachine[] vmMos = datastore.getVms();

				// The loop pairs vmPropsMaps[i] with vmMos[i], so this relies on the results coming
				// back in the same order as the input array.
				Hashtable<String, Object>[] vmPropsMaps =
						PropertyCollectorUtil.retrieveProperties(vmMos, "VirtualMachine",
								new String[] {"config.template", "config.files.vmPathName", "runtime.powerState"});

				for (int i = 0; i < vmPropsMaps.length; i++) {
					String vmName = vmMos[i].getName();

					Hashtable<String, Object> vmProps = vmPropsMaps[i];
					Boolean isTemplate = (Boolean)vmProps.get("config.template");
					// Each VM must report config.template; a null value cannot be unboxed here.
					if (isTemplate) {
						logger.debug("Skipping template: " + vmName);
					} else {
						logger.debug(vmName + " config file " + vmProps.get("config.files.vmPathName").toString());
						VirtualMachinePowerState ps = (VirtualMachinePowerState)vmProps.get("runtime.powerState");
						VM vm = new VM(vmName, vmMos[i].getMOR(), ps);
						vms.add(vm);
					}
				}
				ds.setVms(vms);

				dss.add(ds);
				logger.debug("Adding:" + ds);
			}
		}

		return dss;
	}

	public static List<Entity> getVmsOnHost(ServiceInstance serviceInst, HostSystem hostSystem) throws RemoteException {
		// Lists the host's VMs as Entity objects, leaving templates out.
		List<Entity> vms = new ArrayList<Entity>();

		for (ManagedEntity dsMe : serviceInst.getRootFolder().getChildEntity()) {
			if (dsMe.getMOR().getType().equals("Datacenter")) {
				Datacenter datacenter = (Datacenter)getMo(serviceInst, dsMe.getMOR());

				if (datacenter != null) {
					VirtualMachine[] vmMos = hostSystem.getVms();

					Hashtable<String, Object>[] vmPropsMaps =
							PropertyCollectorUtil.retrieveProperties(vmMos, "VirtualMachine",
									new String[] {"config.uuid", "config.template"});

					for (int i = 0; i < vmPropsMaps.length; i++) {
						String vmName = vmMos[i].getName();

						Hashtable<String, Object> vmProps = vmPropsMaps[i];
						Boolean isTemplate = (Boolean)vmProps.get("config.template");
						if (!isTemplate) {
							Entity vm = new Entity(vmName,vmMos[i].getMOR(),Entity.Type.VirtualMachine);

							vms.add(vm);
						}
					}
					// The host's VMs don't depend on the datacenter, so they are listed once.
					break;
				}
			}
		}

		return vms;
	}

	/**
	 * Returns null for datastore types other than NAS or VMFS, and for datastores not backed by
	 * this filer; the MOR is only set on a match.
	 */
	private static MCPVDatastore findDatastore(String clusterMor, Datastore datastore, VFiler filer) {
		DatastoreInfo dsInfo = datastore.getInfo();

		MCPVDatastore ds = null;
		if (dsInfo instanceof NasDatastoreInfo) {
			ds = VcUtil.getMCPVDatastore(filer, (NasDatastoreInfo)dsInfo);
		} else if (dsInfo instanceof VmfsDatastoreInfo) {
			ds = VcUtil.getMCPVDatastore(clusterMor, filer, datastore, (VmfsDatastoreInfo)dsInfo);
		} else {
			logger.error("Unknown datastore type: " + dsInfo.getClass());
		}

		if (ds == null) {
			return null;
		}
		ds.setMor(formatMor(datastore.getMOR()));

		return ds;
	}

	/**
	 * Yes, this is how we determine if the dataStore is for a filer
	 *
	 */
	public static MCPVDatastore getMCPVDatastore(VFiler vFiler, NasDatastoreInfo info) {

		// A match needs both an export path known to the filer and a remote host whose resolved IP
		// belongs to the filer.
		if (info.getNas() == null) {
			// not a real NFS
			return null;
		}

		String remotePath = info.getNas().getRemotePath();
		if (remotePath == null) {
			return null;
		}

		if (!vFiler.hasExport(remotePath)) {
			logger.debug(vFiler.getName() + ": NFS path not found " + remotePath);
			return null;
		}

		String nfsHost = info.getNas().getRemoteHost();

		String nfsIp = null;
		try {
			// An IP literal is returned as-is without a lookup; a host name is resolved, and its
			// resolved address is compared textually with the filer's addresses.
			nfsIp = InetAddress.getByName(nfsHost).getHostAddress();
		} catch (UnknownHostException e) {
			logger.error("Can't resolve NFS host " + nfsHost, e);
		}
		if (nfsIp == null) {
			logger.error("Can't get IP for NFS host " + nfsHost);
			return null;
		}

		if (!vFiler.hasIpAddr(nfsIp)) {
			logger.debug(vFiler.getName() + ": NFS host IP not found " + nfsIp);
			return null;
		}

		return new NFSDatastore(info.getName(), nfsIp, remotePath);
	}

	public static MCPVDatastore getMCPVDatastore(String clusterMor, VFiler vFiler, Datastore datastore, VmfsDatastoreInfo info) {

		// Grab first host with useful info
		DatastoreHostMount[] mounts = datastore.getHost();
		// Mounts are tried in order; a host missing from the cluster inventory, or whose storage
		// system can't be fetched, is skipped.
		for (DatastoreHostMount mount : mounts) {
			String mor = formatMor(mount.getKey());
			HostStorageSystem hostStorageSystem = null;
			try {
				HostSystem hostSystem = VCenterInventoryProvider.getHostSystem(clusterMor, mor);
				if (hostSystem == null) {
					continue;
				}

				hostStorageSystem = hostSystem.getHostStorageSystem();
			} catch (RemoteException e) {
				logger.error("RemoteException while trying to get hostStorageSystem", e);
				continue;
			}

			// grab the extent (ie: lun) name as an identifier
			// XXX: does NOT support multi-extent
			String searchUuid = info.getVmfs().getUuid();
			String searchDiskName = null;
			for (HostFileSystemMountInfo hfsymi : hostStorageSystem.getFileSystemVolumeInfo().getMountInfo()) {
				// Only VMFS volumes reach the cast below.
				if (!hfsymi.getVolume().getType().equals("VMFS")) {
					continue;
				}
				HostVmfsVolume hostVmfsVol = (HostVmfsVolume)hfsymi.getVolume();
				if (searchUuid.equals(hostVmfsVol.getUuid())) {
					// A multi-extent match only logs, leaving searchDiskName null unless a later
					// volume matches with a single extent.
					if (hostVmfsVol.getExtent().length > 1) {
						logger.error("Multi extent VMFS volumes are not supported.");
					} else {
						searchDiskName = hostVmfsVol.getExtent()[0].getDiskName();
						logger.debug("UUid " + searchUuid + " has been found. DiskName is " + searchDiskName + ".");
						break;
					}
				}
			}
			// Once a host's storage system is reached, a missing disk name ends the search with
			// null instead of moving on to the next mount.
			if (searchDiskName == null) {
				logger.warn("Unable to find lun info for " + datastore.getSummary().getName());
				return null;
			}

			String serialNumber = null;
			try {
				serialNumber = getLunSerialNumber(searchDiskName, hostStorageSystem);
			} catch (IllegalStateException ise) {
				logger.error(searchDiskName + " not on a NetApp disk.");
			}

			// A serial that is missing or unknown to the filer falls through to the next mount.
			if (serialNumber != null && vFiler.hasLunSn(serialNumber)) {
				return new VMFSDatastore(info.getName(), serialNumber, searchDiskName);
			}

		}

		return null;
	}

	/**
	 * Get lun serial number. Storage device info is cached per host storage system.
	 *
	 * @param hostStorageSystem
	 * @return
	 * @throws IllegalStateException
	 */
	static String getLunSerialNumber(String diskName, HostStorageSystem hostStorageSystem) throws IllegalStateException {
		logger.info("Executing getLunSerialNumber.");
		// A null disk name returns null without touching the cache.
		if (diskName != null) {
			ManagedObjectReference hssMor = hostStorageSystem.getMOR();
			HostStorageDeviceInfo info = null;
			if (storageDeviceInfo.containsKey(hssMor)) {
				info = storageDeviceInfo.get(hssMor);
			} else {
				info = hostStorageSystem.getStorageDeviceInfo();
				storageDeviceInfo.put(hssMor, info);
			}
			for (ScsiLun hsd : info.getScsiLun()) {
				if (hsd.getCanonicalName().equals(diskName)) {
					// The vendor test is a case-sensitive substring match.
					if (hsd.getVendor().contains("NETAPP")) {
						if (hsd.getAlternateName() != null) {
							for (ScsiLunDurableName sldn : hsd.getAlternateName()) {
								// The first SERIALNUM entry with non-empty data wins; empty data
								// keeps the search going.
								if (sldn.getNamespace().equals("SERIALNUM")) {
									// XXX: Hopefully this is portable
									StringBuilder sn = new StringBuilder();
									for (byte val : sldn.getData()) {
										// Each byte becomes one char: 0x41 gives 'A', but a byte
										// of 0x80 or above sign-extends into the U+FF80–U+FFFF
										// range.
										sn.append((char)val);
									}
									if (sn.length() > 0) {
										String serial = sn.toString();
										logger.debug("lun serial number " + serial + " (" + diskName + ") has been found.");
										return serial;
									}
								}
							}
						}
					} else {
						logger.debug("Found matching ScsiLun, however getVendor did not contain NETAPP:" + hsd.getVendor());
					}
				}
			}
		}

		return null;
	}

	/**
	 * Helper for grabbing ManagedObjects by server-side managed object refs
	 *
	 * @param serviceInst
	 * @param mor
	 * @return Object. May be null.
	 */
	public static ManagedObject getMo(ServiceInstance serviceInst, ManagedObjectReference mor) {
		// A null reference yields null; otherwise the reference is formatted and parsed back by
		// the string overload.
		if (mor == null) {
			return null;
		}

		return getMo(serviceInst, formatMor(mor));
	}

	/**
	 * Format ManagedObjectReference in a consistent manner
	 *
	 * @param mor
	 * @return String
	 * XXX: Change DatastoreDetail.setMor to just use the mor
	 */
	public static String formatMor(ManagedObjectReference mor) {
		// e.g. type "HostSystem" and value "host-12" give "HostSystem:host-12"; a null mor throws.
		return mor.getType() + ":" + mor.get_value();
	}

	/**
	 * Helper for grabbing ManagedObjects by server-side managed object refs
	 *
	 */
	public static ManagedObject getMo(ServiceInstance serviceInst, String moref) {
		if (moref == null) {
			return null;
		}

		if (serviceInst == null) {
			logger.error("Mo was passed a null pointer for ServiceInstance.");
			throw new NullPointerException("Mo was passed a null pointer for ServiceInstance.");
		}

		// VC supports both patterns:
		//
		// Hosts: moref="HostSystem:host-12"
		// some things: moref="Datacenter:datacenter-192"
		Matcher m = Pattern.compile("(.*):(.*)").matcher(moref);
		// The moref must contain a ':'; otherwise find() fails and group() throws
		// IllegalStateException.
		m.find();

		// use alternate regex if "ManagedObjectReference.Type contains ':'"
		if (m.group(1).contains(":")) {
			logger.debug("Mo found ':' in the Type.  This is likely an ESX host we're talking to.");
			// For "T:a:b" the first pass yields type "T:a"; this pattern instead gives type "T"
			// and value "a:b". A longer string keeps only its last two segments in the value.
			Matcher secondTry = Pattern.compile("(.*):(.*:.*)").matcher(moref);
			if (secondTry.find()) {
				m = secondTry;
				logger.debug("Mo is using the second expression.");
			}
		}

		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(m.group(1));
		mor.set_value(m.group(2));

		return MorUtil.createExactManagedObject(serviceInst
				.getServerConnection(), mor);
	}

	/**
	 * Get privileges for a given user on this managed entity
	 *
	 * @param serviceInst
	 * @param moref
	 * @return Return the set of privileges for the logged-in user based on
	 * their privilege group.
	 */
	public static HashSet<PrivId> getMCPrivileges(ServiceInstance serviceInst, String moref) {
		if (serviceInst == null || moref == null) {
			logger.error("serviceInst or moref is null");
			throw new NullPointerException("serviceInst or moref is null");
		}

		logger.info("moref=" + moref);

		logger.debug("Obtaining managed entity");

		ManagedEntity me = getMe(serviceInst, moref);

		if (me == null) {
			logger.error("Unable to get ManagedEntity based on meref " + moref);
			throw new IllegalStateException("Unable to get ManagedEntity based on meref " + moref);
		}

		String name = me.getName();
		logger.debug("Obtained managed entity for " + name);

		logger.debug("Obtaining effective roles for entity.");
		int[] roleIds = me.getEffectiveRole();
		// A null or empty role array yields an empty set.
		if (roleIds == null) {
			logger.debug("Effective roles was null, returning false.");
			return new HashSet<PrivId>(0);
		}
		logger.debug("Obtained effective " + roleIds.length + " roles for entity.");

		if (roleIds.length < 1) {

			logger.info("No roles for entity " + name + ".  Returning empty.");
			return new HashSet<PrivId>(0);
		}

		// Make a Set of the roles that we care about for the given entity.
		Set<Integer> roleList = new HashSet<Integer>();

		for (int i = 0; i < roleIds.length; i++) {
			int currentId = roleIds[i];

			// Role id -1 short-circuits to every PrivId, ignoring the other roles.
			if (currentId == -1) {
				logger.info("Admin role for entity " + name + ".  Returning full set.");
				return new HashSet<PrivId>(EnumSet.allOf(PrivId.class));
			}

			roleList.add(currentId);
		}

		logger.debug("About to getRoleList from Auth Manager.");
		// All roles are fetched, and only those whose ids were collected above contribute.
		AuthorizationRole[] roles = serviceInst.getAuthorizationManager().getRoleList();
		if (roles == null) {
			logger.error("Unable to get AuthorizationRoles.");
			throw new IllegalStateException("Unable to get AuthorizationRoles.");
		}
		logger.debug("Roles length: " + roles.length);

		HashSet<PrivId> privIds = new HashSet<PrivId>(PrivId.values().length);

		// Walk the roles and collect the known privileges of the entity's roles.
		for (AuthorizationRole authRole : roles) {
			Integer currentId = authRole.getRoleId();
			if (roleList.contains(currentId)) {
				String[] privileges = authRole.getPrivilege();
				if (privileges == null) {
					logger.error("Privileges was null for role id " + currentId);
				} else {
					StringBuilder sb = new StringBuilder("hasPrivilege: privileges=");
					for (String p : privileges) {
						sb.append(p + " ");
						// Privilege names unknown to PrivId are dropped.
						PrivId privId = PrivId.getPrivById(p);
						if (privId != null) {
							privIds.add(privId);
						}
					}
					logger.debug(sb);
				}
			}
		} // end role loop

		return privIds;
	}

	/**
	 * Helper for grabbing both ManagedObjects and ManagedEntity by server side
	 * managed object refs.This is primarily for grabbing ManagedEntity info.
	 *
	 * @param serviceInst
	 * @param meref
	 * @return ManagedEntity or null
	 */
	public static ManagedEntity getMe(ServiceInstance serviceInst, String meref) {
		logger.debug("Enter getMe for " + meref);

		if (meref == null) {
			return null;
		}

		if (serviceInst == null) {
			logger.error("getMo was passed a null pointer for ServiceInstance.");
			throw new NullPointerException("getMe was passed a null pointer for ServiceInstance.");
		}

		// The type is split off at the first colon, so a value containing ':' (as from an ESX host)
		// stays whole; a string without ':' throws.
		Matcher m = Pattern.compile("([^:]*):(.*)").matcher(meref);
		m.find();

		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(m.group(1));
		mor.set_value(m.group(2));

		return MorUtil.createExactManagedEntity(serviceInst.getServerConnection(), mor);
	}
}
