/*
 * Builds an in-memory vCenter inventory from a properties data file when constructed. It reads
 * users and roles, then one cluster. VMs are read first so hosts and datastores can list them,
 * then datastores with their per-host mounts and LUNs, then hosts and their storage systems.
 * Managed objects are kept as property maps keyed by type and value; property() reads them and
 * follows dotted paths through public fields by reflection. The role, extension, cluster and
 * maintenance-mode calls change this state, and each change prints one line and adds it to the
 * caller's change list. A key missing from the data file makes construction fail with
 * IllegalArgumentException.
 */
package com.soltevo.mcpv.standin.vcenter;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.ClusterConfigInfo;
import com.vmware.vim25.ClusterConfigSpec;
import com.vmware.vim25.ClusterDasConfigInfo;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.Description;
import com.vmware.vim25.Extension;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFileSystemVolume;
import com.vmware.vim25.HostFileSystemVolumeInfo;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.ScsiLunDurableName;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The vCenter stand-in's in-memory inventory, read from its data file: users, roles, one cluster
 * with its hosts, datastores and VMs, the registered extensions and the tasks it has run. Each
 * change it makes is printed as one line and kept in the change list. Not thread-safe: the
 * stand-in calls it under its own lock.
 */
final class Inventory {
    static final String CLUSTER = "ClusterComputeResource";
    static final String HOST = "HostSystem";
    static final String STORAGE = "HostStorageSystem";
    static final String DATASTORE = "Datastore";
    static final String VM = "VirtualMachine";

    final AboutInfo about = new AboutInfo();

    private final Properties data = new Properties();
    private final Map<String, String[]> users = new HashMap<String, String[]>();
    private final Map<Integer, AuthorizationRole> roles = new LinkedHashMap<Integer, AuthorizationRole>();
    /** Managed objects by "type:value", each with its properties by name. */
    private final Map<String, Map<String, Object>> objects = new HashMap<String, Map<String, Object>>();
    private final Map<String, Extension> extensions = new LinkedHashMap<String, Extension>();
    private final List<String> changes;
    private int nextRoleId;
    private int nextTask = 1;

    Inventory(File dataFile, String version, List<String> changes) throws IOException {
        this.changes = changes;
        InputStream in = new FileInputStream(dataFile);
        try {
            data.load(in);
        } finally {
            in.close();
        }
        loadAbout(version);
        for (String user : list("users")) {
            users.put(user, new String[] { get("user." + user + ".password"), get("user." + user + ".role") });
        }
        for (String id : list("roles")) {
            AuthorizationRole role = new AuthorizationRole();
            role.setRoleId(Integer.parseInt(id));
            role.setName(get("role." + id + ".name"));
            role.setSystem(Boolean.parseBoolean(data.getProperty("role." + id + ".system")));
            role.setInfo(description(role.getName()));
            role.setPrivilege(list("role." + id + ".privileges"));
            roles.put(role.getRoleId(), role);
            nextRoleId = Math.max(nextRoleId, role.getRoleId() + 1);
        }
        loadCluster();
    }

    private void loadAbout(String version) {
        about.setName(get("about.name"));
        about.setVendor(get("about.vendor"));
        about.setVersion(version != null ? version : get("about.version"));
        String[] digits = about.getVersion().split("\\.");
        about.setApiVersion(version != null ? digits[0] + "." + digits[1] : get("about.apiVersion"));
        about.setBuild(get("about.build"));
        about.setFullName(about.getName() + " " + about.getVersion() + " build-" + about.getBuild());
        about.setOsType(get("about.osType"));
        about.setProductLineId("vpx");
        about.setApiType("VirtualCenter");
        about.setInstanceUuid(get("about.instanceUuid"));
    }

    private void loadCluster() {
        String clusterId = get("cluster.id");
        Map<String, List<ManagedObjectReference>> hostVms = new HashMap<String, List<ManagedObjectReference>>();
        Map<String, List<ManagedObjectReference>> datastoreVms = new HashMap<String, List<ManagedObjectReference>>();
        Map<String, List<HostFileSystemMountInfo>> hostMounts = new HashMap<String, List<HostFileSystemMountInfo>>();
        Map<String, List<ScsiLun>> hostLuns = new HashMap<String, List<ScsiLun>>();
        for (String id : list("cluster.hosts")) {
            hostVms.put(id, new ArrayList<ManagedObjectReference>());
            hostMounts.put(id, new ArrayList<HostFileSystemMountInfo>());
            hostLuns.put(id, new ArrayList<ScsiLun>());
        }
        for (String id : list("cluster.datastores")) {
            datastoreVms.put(id, new ArrayList<ManagedObjectReference>());
        }

        for (String id : list("vms")) {
            String p = "vm." + id + ".";
            String datastore = get(p + "datastore");
            VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
            runtime.setHost(mor(HOST, get(p + "host")));
            // Every VM is reported as connected whatever the data file says, whereas vCenter
            // reports each VM's actual connection state.
            runtime.setConnectionState(VirtualMachineConnectionState.connected);
            runtime.setPowerState(VirtualMachinePowerState.valueOf(get(p + "power")));
            VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
            config.setName(get(p + "name"));
            config.setTemplate(Boolean.parseBoolean(get(p + "template")));
            VirtualMachineFileInfo files = new VirtualMachineFileInfo();
            String dsName = get("datastore." + datastore + ".name");
            files.setVmPathName("[" + dsName + "] " + config.getName() + "/" + config.getName() + ".vmx");
            config.setFiles(files);
            Map<String, Object> vm = object(VM, id);
            vm.put("name", config.getName());
            vm.put("runtime", runtime);
            vm.put("config", config);
            hostVms.get(get(p + "host")).add(mor(VM, id));
            datastoreVms.get(datastore).add(mor(VM, id));
        }

        for (String id : list("cluster.datastores")) {
            String p = "datastore." + id + ".";
            String name = get(p + "name");
            String type = get(p + "type");
            DatastoreInfo info;
            HostFileSystemVolume volume;
            String url;
            if (type.equals("NFS")) {
                HostNasVolume nas = new HostNasVolume();
                nas.setRemoteHost(get(p + "remoteHost"));
                nas.setRemotePath(get(p + "remotePath"));
                NasDatastoreInfo nasInfo = new NasDatastoreInfo();
                nasInfo.setNas(nas);
                info = nasInfo;
                volume = nas;
                url = "netfs://" + nas.getRemoteHost() + nas.getRemotePath() + "/";
            } else {
                HostVmfsVolume vmfs = new HostVmfsVolume();
                vmfs.setUuid(get(p + "uuid"));
                HostScsiDiskPartition extent = new HostScsiDiskPartition();
                extent.setDiskName(get(p + "disk"));
                extent.setPartition(1);
                vmfs.setExtent(new HostScsiDiskPartition[] { extent });
                VmfsDatastoreInfo vmfsInfo = new VmfsDatastoreInfo();
                vmfsInfo.setVmfs(vmfs);
                info = vmfsInfo;
                volume = vmfs;
                url = "ds:///vmfs/volumes/" + vmfs.getUuid() + "/";
            }
            volume.setType(type);
            volume.setName(name);
            // Capacity, free space and maximum file size are the same fixed values for every
            // datastore and never change, whereas vCenter reports each datastore's real figures.
            volume.setCapacity(500L << 30);
            info.setName(name);
            info.setUrl(url);
            info.setFreeSpace(200L << 30);
            info.setMaxFileSize(62L << 40);

            DatastoreSummary summary = new DatastoreSummary();
            summary.setDatastore(mor(DATASTORE, id));
            summary.setName(name);
            summary.setUrl(url);
            summary.setCapacity(volume.getCapacity());
            summary.setFreeSpace(info.getFreeSpace());
            summary.setAccessible(true);
            summary.setMultipleHostAccess(Boolean.TRUE);
            summary.setType(type);
            summary.setMaintenanceMode("normal");

            List<DatastoreHostMount> mounts = new ArrayList<DatastoreHostMount>();
            for (String host : list(p + "hosts")) {
                HostMountInfo mountInfo = new HostMountInfo();
                mountInfo.setPath("/vmfs/volumes/" + (type.equals("NFS") ? id : get(p + "uuid")));
                mountInfo.setAccessMode("readWrite");
                mountInfo.setMounted(Boolean.TRUE);
                mountInfo.setAccessible(Boolean.TRUE);
                DatastoreHostMount mount = new DatastoreHostMount();
                mount.setKey(mor(HOST, host));
                mount.setMountInfo(mountInfo);
                mounts.add(mount);
                HostFileSystemMountInfo fsMount = new HostFileSystemMountInfo();
                fsMount.setMountInfo(mountInfo);
                fsMount.setVolume(volume);
                hostMounts.get(host).add(fsMount);
                if (!type.equals("NFS")) {
                    hostLuns.get(host).add(lun(get(p + "disk"), get(p + "vendor"), get(p + "serial")));
                }
            }

            Map<String, Object> datastore = object(DATASTORE, id);
            datastore.put("info", info);
            datastore.put("summary", summary);
            datastore.put("host", mounts.toArray(new DatastoreHostMount[mounts.size()]));
            datastore.put("vm", array(datastoreVms.get(id)));
        }

        for (String id : list("cluster.hosts")) {
            String p = "host." + id + ".";
            HostRuntimeInfo runtime = new HostRuntimeInfo();
            // Every host is always connected and powered on in this stub. Only the maintenance
            // flag comes from the data file, whereas vCenter reports each host's actual states.
            runtime.setConnectionState(HostSystemConnectionState.connected);
            runtime.setPowerState(HostSystemPowerState.poweredOn);
            runtime.setInMaintenanceMode(Boolean.parseBoolean(get(p + "maintenance")));
            HostConfigManager configManager = new HostConfigManager();
            configManager.setStorageSystem(mor(STORAGE, "storageSystem-" + id));
            Map<String, Object> host = object(HOST, id);
            host.put("name", get(p + "name"));
            host.put("runtime", runtime);
            host.put("vm", array(hostVms.get(id)));
            host.put("configManager", configManager);

            HostFileSystemVolumeInfo volumes = new HostFileSystemVolumeInfo();
            volumes.setVolumeTypeList(new String[] { "VMFS", "NFS" });
            volumes.setMountInfo(hostMounts.get(id).toArray(new HostFileSystemMountInfo[0]));
            HostStorageDeviceInfo devices = new HostStorageDeviceInfo();
            devices.setScsiLun(hostLuns.get(id).toArray(new ScsiLun[0]));
            Map<String, Object> storage = object(STORAGE, configManager.getStorageSystem().get_value());
            storage.put("fileSystemVolumeInfo", volumes);
            storage.put("storageDeviceInfo", devices);
        }

        ClusterDasConfigInfo das = new ClusterDasConfigInfo();
        das.setEnabled(Boolean.valueOf(get("cluster.ha")));
        das.setHostMonitoring(get("cluster.hostMonitoring"));
        // VM monitoring and the failover level are fixed here rather than read from the data file.
        das.setVmMonitoring("vmMonitoringDisabled");
        das.setAdmissionControlEnabled(Boolean.valueOf(get("cluster.admissionControl")));
        das.setFailoverLevel(1);
        ClusterDrsConfigInfo drs = new ClusterDrsConfigInfo();
        drs.setEnabled(Boolean.valueOf(get("cluster.drs")));
        ClusterConfigInfo configuration = new ClusterConfigInfo();
        configuration.setDasConfig(das);
        configuration.setDrsConfig(drs);
        Map<String, Object> clusterObject = object(CLUSTER, clusterId);
        clusterObject.put("name", get("cluster.name"));
        clusterObject.put("host", refs(HOST, list("cluster.hosts")));
        clusterObject.put("datastore", refs(DATASTORE, list("cluster.datastores")));
        clusterObject.put("configuration", configuration);
    }

    private static ScsiLun lun(String disk, String vendor, String serial) {
        ScsiLunDurableName serialName = new ScsiLunDurableName();
        serialName.setNamespace("SERIALNUM");
        serialName.setNamespaceId((byte) 0);
        serialName.setData(serial.getBytes());
        HostScsiDisk lun = new HostScsiDisk();
        lun.setKey("key-vim.host.ScsiDisk-" + disk);
        lun.setUuid(disk);
        lun.setDeviceName("/vmfs/devices/disks/" + disk);
        lun.setDeviceType("disk");
        lun.setCanonicalName(disk);
        lun.setLunType("disk");
        lun.setVendor(vendor + "  ");
        lun.setSerialNumber(serial);
        lun.setAlternateName(new ScsiLunDurableName[] { serialName });
        return lun;
    }

    /** Checks a login; returns the user's role id. */
    int login(String user, String password) throws Fault {
        String[] entry = users.get(user);
        if (entry == null || !entry[0].equals(password)) {
            throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.", "");
        }
        return Integer.parseInt(entry[1]);
    }

    /** Refuses a user whose role (other than the administrator's) lacks the privilege. */
    void checkPrivilege(String user, String privilege) throws Fault {
        AuthorizationRole role = roles.get(Integer.parseInt(users.get(user)[1]));
        // Privileges are checked against the user's single role for the whole inventory, with role
        // -1 passing everything. vCenter instead grants roles per entity through permissions, so a
        // user may hold different privileges on different objects.
        if (role.getRoleId() != -1 && !Arrays.asList(role.getPrivilege()).contains(privilege)) {
            throw new Fault("NoPermission", "Permission to perform this operation was denied.",
                            VCenterStandIn.xml("privilegeId", "String", privilege));
        }
    }

    /**
     * The value at a property path of an object, null when unset. effectiveRole is that of the
     * session's user; roleList and currentSession are read from the stand-in's state.
     */
    Object property(ManagedObjectReference mor, String path, UserSession session) throws Fault {
        String[] names = path.split("\\.");
        Object value;
        if (mor.getType().equals("SessionManager") && path.equals("currentSession")) {
            return session;
        } else if (mor.getType().equals("AuthorizationManager") && path.equals("roleList")) {
            return roles.values().toArray(new AuthorizationRole[roles.size()]);
        }
        Map<String, Object> object = objects.get(mor.getType() + ":" + mor.get_value());
        if (object == null) {
            throw new Fault("ManagedObjectNotFound", "The object has already been deleted or has not been completely created",
                            VCenterStandIn.xml("obj", "ManagedObjectReference", mor));
        } else if (names[0].equals("effectiveRole")) {
            // The same one-element role array is returned for every object, because this stub has
            // no per-entity permissions.
            value = new int[] { Integer.parseInt(users.get(session.getUserName())[1]) };
        } else if (object.containsKey(names[0])) {
            value = object.get(names[0]);
        } else {
            throw invalidProperty(path);
        }
        for (int i = 1; i < names.length && value != null; i++) {
            try {
                value = value.getClass().getField(names[i]).get(value);
            } catch (Exception e) {
                throw invalidProperty(path);
            }
        }
        return value;
    }

    private static Fault invalidProperty(String path) {
        return new Fault("InvalidProperty", "", VCenterStandIn.xml("name", "String", path));
    }

    Extension findExtension(String key) {
        return extensions.get(key);
    }

    void registerExtension(Extension extension) throws Fault {
        if (extensions.containsKey(extension.getKey())) {
            throw new Fault("InvalidArgument", "A specified parameter was not correct: extension.key", "");
        }
        extensions.put(extension.getKey(), extension);
        change("extension registered: " + describe(extension));
    }

    void updateExtension(Extension extension) throws Fault {
        if (!extensions.containsKey(extension.getKey())) {
            throw new Fault("NotFound", "The object or item referred to could not be found.", "");
        }
        extensions.put(extension.getKey(), extension);
        change("extension updated: " + describe(extension));
    }

    void unregisterExtension(String key) throws Fault {
        Extension extension = extensions.remove(key);
        if (extension == null) {
            throw new Fault("NotFound", "The object or item referred to could not be found.", "");
        }
        change("extension unregistered: " + describe(extension));
    }

    private static String describe(Extension extension) {
        String client = extension.getClient() == null || extension.getClient().length == 0 ? "" : extension.getClient()[0].getUrl();
        String thumbprint = extension.getServer() == null || extension.getServer().length == 0 ? ""
                          : extension.getServer()[0].getServerThumbprint();
        int privileges = extension.getPrivilegeList() == null ? 0 : extension.getPrivilegeList().length;
        return "key=" + extension.getKey() + ", version=" + extension.getVersion() + ", client URL=" + client
               + ", server thumbprint=" + (thumbprint == null ? "" : thumbprint) + ", privileges=" + privileges;
    }

    int addRole(String name, String[] privileges) throws Fault {
        checkName(Integer.MIN_VALUE, name);
        AuthorizationRole role = new AuthorizationRole();
        role.setRoleId(nextRoleId++);
        role.setName(name);
        role.setInfo(description(name));
        role.setPrivilege(privileges);
        roles.put(role.getRoleId(), role);
        change("role added: " + describe(role));
        return role.getRoleId();
    }

    void updateRole(int roleId, String newName, String[] privileges) throws Fault {
        AuthorizationRole role = role(roleId);
        if (newName != null) {
            checkName(roleId, newName);
            role.setName(newName);
            role.setInfo(description(newName));
        }
        role.setPrivilege(privileges);
        change("role updated: " + describe(role));
    }

    /**
     * Any role can be removed, including one marked system, and no failIfUsed check is made.
     * vCenter refuses to remove system roles.
     */
    void removeRole(int roleId) throws Fault {
        AuthorizationRole role = role(roleId);
        roles.remove(roleId);
        change("role removed: " + describe(role));
    }

    private AuthorizationRole role(int roleId) throws Fault {
        AuthorizationRole role = roles.get(roleId);
        if (role == null) {
            throw new Fault("NotFound", "The object or item referred to could not be found.", "");
        }
        return role;
    }

    private void checkName(int roleId, String name) throws Fault {
        for (AuthorizationRole role : roles.values()) {
            if (role.getRoleId() != roleId && role.getName().equals(name)) {
                throw new Fault("AlreadyExists", "The specified key, name, or identifier '" + name + "' already exists.",
                                VCenterStandIn.xml("name", "String", name));
            }
        }
    }

    private static String describe(AuthorizationRole role) {
        List<String> privileges = role.getPrivilege() == null ? new ArrayList<String>() : Arrays.asList(role.getPrivilege());
        return role.getName() + " (id " + role.getRoleId() + "), privileges=" + privileges;
    }

    /** Applies the HA and DRS settings of the spec (merged when modify) and returns the task. */
    ManagedObjectReference reconfigureCluster(ManagedObjectReference cluster, ClusterConfigSpec spec, boolean modify) throws Fault {
        Map<String, Object> object = entity(cluster, CLUSTER);
        ClusterConfigInfo configuration = (ClusterConfigInfo) object.get("configuration");
        if (spec.getDasConfig() != null) {
            configuration.setDasConfig(modify ? merge(configuration.getDasConfig(), spec.getDasConfig()) : spec.getDasConfig());
        }
        if (spec.getDrsConfig() != null) {
            configuration.setDrsConfig(modify ? merge(configuration.getDrsConfig(), spec.getDrsConfig()) : spec.getDrsConfig());
        }
        ClusterDasConfigInfo das = configuration.getDasConfig();
        change("cluster reconfigured: " + object.get("name") + ", HA enabled=" + das.getEnabled() + ", host monitoring="
               + das.getHostMonitoring() + ", admission control=" + das.getAdmissionControlEnabled() + ", DRS enabled="
               + configuration.getDrsConfig().getEnabled());
        return task("ReconfigureComputeResource_Task", cluster, (String) object.get("name"));
    }

    /** Puts the host into maintenance mode and returns the task; InvalidState when it already is. */
    ManagedObjectReference enterMaintenanceMode(ManagedObjectReference host) throws Fault {
        Map<String, Object> object = entity(host, HOST);
        HostRuntimeInfo runtime = (HostRuntimeInfo) object.get("runtime");
        if (runtime.isInMaintenanceMode()) {
            throw new Fault("InvalidState", "The operation is not allowed in the current state.", "");
        }
        // Only the flag is set; no VMs are migrated, powered off or waited for, unlike vCenter's
        // EnterMaintenanceMode_Task.
        runtime.setInMaintenanceMode(true);
        change("host entering maintenance mode: " + object.get("name"));
        return task("EnterMaintenanceMode_Task", host, (String) object.get("name"));
    }

    private Map<String, Object> entity(ManagedObjectReference mor, String type) throws Fault {
        Map<String, Object> object = objects.get(mor.getType() + ":" + mor.get_value());
        if (object == null || !mor.getType().equals(type)) {
            throw new Fault("ManagedObjectNotFound", "The object has already been deleted or has not been completely created",
                            VCenterStandIn.xml("obj", "ManagedObjectReference", mor));
        }
        return object;
    }

    /** A task that has already ended in success. */
    private ManagedObjectReference task(String name, ManagedObjectReference entity, String entityName) {
        // Unlike vCenter, whose tasks run asynchronously and may still be queued or running when
        // returned, each task here has already finished with success. Task ids count up from
        // task-1 for the life of this inventory.
        String id = "task-" + nextTask++;
        TaskInfo info = new TaskInfo();
        info.setKey(id);
        info.setTask(mor("Task", id));
        info.setName(name);
        info.setDescriptionId(name);
        info.setEntity(entity);
        info.setEntityName(entityName);
        info.setState(TaskInfoState.success);
        info.setProgress(100);
        Calendar now = Calendar.getInstance();
        info.setQueueTime(now);
        info.setStartTime(now);
        info.setCompleteTime(now);
        object("Task", id).put("info", info);
        return info.getTask();
    }

    /** Sets on the current settings every field the change sets. */
    private static <T> T merge(T current, T change) {
        if (current == null) {
            return change;
        }
        for (Field field : change.getClass().getFields()) {
            try {
                Object value = field.get(change);
                if (value != null && !Modifier.isStatic(field.getModifiers())) {
                    field.set(current, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return current;
    }

    private void change(String line) {
        System.out.println(line);
        changes.add(line);
    }

    private Map<String, Object> object(String type, String id) {
        Map<String, Object> object = new HashMap<String, Object>();
        objects.put(type + ":" + id, object);
        return object;
    }

    static ManagedObjectReference mor(String type, String value) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.set_value(value);
        return mor;
    }

    private static ManagedObjectReference[] refs(String type, String[] ids) {
        ManagedObjectReference[] mors = new ManagedObjectReference[ids.length];
        for (int i = 0; i < ids.length; i++) {
            mors[i] = mor(type, ids[i]);
        }
        return mors;
    }

    private static ManagedObjectReference[] array(List<ManagedObjectReference> mors) {
        return mors.toArray(new ManagedObjectReference[mors.size()]);
    }

    private static Description description(String name) {
        Description description = new Description();
        description.setLabel(name);
        description.setSummary(name);
        return description;
    }

    private String get(String key) {
        String value = data.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing in the data file: " + key);
        }
        return value.trim();
    }

    private String[] list(String key) {
        String value = get(key);
        return value.length() == 0 ? new String[0] : value.split("\\s*,\\s*");
    }
}
