package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.CfStatus;
import com.soltevo.mcpv.data.CfStatus.CfState;
import com.soltevo.mcpv.data.Filer;
import com.soltevo.mcpv.data.VFiler;
import com.soltevo.mcpv.exception.ZapiException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * 
 * Utility class for running common ONTAP ZAPI calls. Each helper sends one ZAPI request; API
 * failures reach callers as the declared exceptions unless a method handles them itself.
 * 
 *
 */
public class ZapiUtil {

    private static Logger logger = Logger.getLogger(ZapiUtil.class);

    /**
     * 
     * Executes an ONTAP ZAPI command with no inputs then gets the result.
     * 
     * @param pNaServer the NaServer to execute the API on.
     * @param pCmd the ONTAP command to execute.
     * @param pElem the child of the result to retrieve from the NaElement.
     * @return the resutling NaElement of the API command after getting the result child element.
     * @throws ZapiException
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    static NaElement getNaElem(NaServer pNaServer, String pCmd, String pElem)
                    throws ZapiException, NaAuthenticationException,
                    NaAPIFailedException, NaProtocolException, IOException {
        // The command is sent with no child inputs. Only the named child of the reply is returned,
        // and it is null when the reply lacks it.
        NaElement xi = new NaElement(pCmd);
        NaElement xo = pNaServer.invokeElem(xi);
        return xo.getChildByName(pElem);
    }

    /**
     * 
     * Gets the boolean value of a field in a NaElement.
     * 
     * @param pElem  the NaElement to get the field from.
     * @param pTagName  the name of the field to parse as a boolean.
     * @return  the parsed boolean from the NaElement field name.
     */
    static boolean getBoolean(NaElement pElem, String pTagName) {
        // Missing content or any text other than "true" (in any case) gives false, so an absent
        // field reads as false.
        return Boolean.parseBoolean(pElem.getChildContent(pTagName));
    }

    /**
     * 
     * Gets the Long value of a field in a NaElement.
     * 
     * @param pElem  the NaElement to get the field from.
     * @param pTagName  the name of the field to parse as a Long.
     * @return  the parsed Long from the NaElement field name.
     */
    static long getLong(NaElement pElem, String pTagName) {
        // Missing or non-numeric content throws NumberFormatException.
        return Long.parseLong(pElem.getChildContent(pTagName));
    }

    /**
     * 
     * Executes the ZAPI call to cf-status.
     * 
     * @param pNaServer  the NaServer to execute the cf-status on.
     * @return  the CfStatus of the current cluster configuration.
     * @throws ZapiException
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    static CfStatus getCfStatus(NaServer pNaServer) throws ZapiException,
                    NaAuthenticationException, NaAPIFailedException,
                    NaProtocolException, IOException {

        NaElement xi = new NaElement("cf-status");
        NaElement xo = pNaServer.invokeElem(xi);

        // A disabled cluster is reported as DISABLED without reading the state field.
        if (!getBoolean(xo, "is-enabled")) {
            logger.debug("CfStatus is DISABLED");
            return new CfStatus(CfStatus.CfState.DISABLED, null);
        } else {
            CfState state =
                            CfState.parseCfStatus(xo.getChildContent("state"));
            // A failure reason is read only for TAKEOVER_FAILED. Every other state carries a null
            // reason.
            if (state == CfState.TAKEOVER_FAILED) {
                return new CfStatus(CfState.TAKEOVER_FAILED,
                                xo.getChildContent("takeover-failure-reason"));
            } else {
                return new CfStatus(state, null);
            }
        }
    }

    /**
     * 
     * Invokes a cf-takeover or cf-force-takeover if the pForce flag is set.
     * 
     * @param pNaServer the NaServer to execute the takeover ZAPI on.
     * @param pForce  Uses pForce takeover if true.
     * @throws ZapiException
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    static void takeover(NaServer pNaServer, boolean pForce)
                    throws ZapiException, NaAuthenticationException,
                    NaAPIFailedException, NaProtocolException, IOException {

        logger.info("Takeover with force: " + pForce);

        NaElement xi;
        // Forcing uses a separate API name, whereas giveback forces by adding a child to the same
        // API.
        if (pForce) {
            xi = new NaElement("cf-force-takeover");
        } else {
            xi = new NaElement("cf-takeover");
        }

        // The reply is ignored, so a failure shows up only as a thrown exception.
        pNaServer.invokeElem(xi);
    }

    /**
     * 
     * Invokes a cf-giveback or cf-giveback pForce if the pForce flag is set.
     * 
     * @param pNaServer  the filer to invoke the giveback on.
     * @param pForce  to use with cf-giveback.
     * @throws ZapiException
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    static void giveback(NaServer pNaServer, boolean pForce)
                    throws ZapiException, NaAuthenticationException,
                    NaAPIFailedException, NaProtocolException, IOException {

        NaElement xi = new NaElement("cf-giveback");
        // The force child is added only when forcing. Otherwise the giveback is sent with no
        // inputs.
        if (pForce) {
            xi.addNewChild("force", "true");
        }

        pNaServer.invokeElem(xi);
    }

    /**
     * 
     * Gets a set of exports for the given filer.
     * 
     * @param pNaServer the filer to get exports from.
     * @return a list of exports from the filer specified.
     * @throws ZapiException
     * @throws NaAuthenticationException
     * @throws NaProtocolException
     * @throws IOException
     * @throws NaAPIFailedException
     */
    static Set<String> loadExports(NaServer pNaServer) throws ZapiException,
                    NaAuthenticationException, NaProtocolException,
                    IOException, NaAPIFailedException {

        logger.info("Executing loadExports.");
        List<NaElement> infos;

        try {
            NaElement rules =
                            getNaElem(pNaServer, "nfs-exportfs-list-rules-2",
                                            "rules");
            infos = rules.getChildren();
        } catch (NaAPIFailedException e) {
            // Errno 13008 is treated as "no exports" and yields an empty set. Any other API
            // failure is rethrown.
            if (e.getErrno() == 13008) {
                return new HashSet<String>(0);
            } else {
                throw e;
            }
        }
        Set<String> exports = new HashSet<String>();

        // The set removes duplicates, so a path listed under several rules appears once.
        for (NaElement info : infos) {
            String pathName = info.getChildContent("pathname");
            logger.debug("Adding export path: " + pathName);
            exports.add(pathName);
        }

        logger.debug("loadExports completed");
        return exports;
    }

    /**
     * 
     * Gets a list of ip address strings for the given filer.
     * 
     * @param pNaServer  the filer to get the ip addresses for.
     * @return the ip address strings for the filer specified.
     * @throws ZapiException
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    static Set<String> loadIpAddrs(NaServer pNaServer) throws ZapiException,
                    NaAuthenticationException, NaAPIFailedException,
                    NaProtocolException, IOException {

        logger.info("Executing loadIpAddrs.");
        NaElement config =
                        getNaElem(pNaServer, "net-ifconfig-get",
                                        "interface-config-info");

        List<NaElement> infos = config.getChildren();
        Set<String> interfaces = new HashSet<String>(infos.size());

        for (NaElement info : infos) {
            String ifName = info.getChildContent("interface-name");
            NaElement primaryAddr = info.getChildByName("v4-primary-address");
            // Interfaces without an IPv4 primary address are skipped, so the result holds only
            // IPv4 primaries.
            if (primaryAddr == null) {
                logger.debug(ifName + "is  not IPv4 Primary Address");
                continue;
            }
            NaElement addrInfo =
                            primaryAddr.getChildByName("ip-address-info");
            String address = addrInfo.getChildContent("address");

            // The address is parsed and written back with getHostAddress, so the set holds one
            // textual form per address. Loopback addresses are left out.
            InetAddress inetAddr = InetAddress.getByName(address);
            logger.debug("Found ipAddr: " + inetAddr + " on interface: " +
                            ifName);
            if (!inetAddr.isLoopbackAddress()) {
                String hostAddr = inetAddr.getHostAddress();

                if (!interfaces.contains(hostAddr)) {
                    logger.debug("Adding ipAddr: " + hostAddr);
                    interfaces.add(hostAddr);
                }
            }
        }

        logger.debug("loadIpAddrs completed.");
        return interfaces;
    }

    /**
     * 
     * Gets an ArrayList of vfilers for the given filer.
     * 
     * @param pNaServer the filer to get the vfilers for.
     * @param pFiler  the parent filer.
     * @return an ArrayList of vfilers for the filer specified.
     * @throws Exception
     */
    static ArrayList<VFiler> loadVFilers(NaServer pNaServer, Filer pFiler)
                    throws Exception {

        logger.info("Executing loadVFilers.");
        List<NaElement> infos;

        try {
            NaElement vfilers =
                            getNaElem(pNaServer, "vfiler-list-info", "vfilers");
            infos = vfilers.getChildren();
            // A missing or empty vfiler list returns an empty list without making any tunneled
            // calls.
            if ((null == infos) || (infos.size() <= 0)) {
                return new ArrayList<VFiler>(0);
            }
        } catch (NaAPIFailedException e) {
            // The same errno 13008 as in loadExports means no vfilers, giving an empty list.
            if (e.getErrno() == 13008) {
                return new ArrayList<VFiler>(0);
            } else {
                throw e;
            }
        }

        ArrayList<VFiler> vFilers = new ArrayList<VFiler>(infos.size());

        for (NaElement info : infos) {
            String name = info.getChildContent("name");
            // vfiler0 is skipped, so only the other vfilers are returned.
            if ("vfiler0".equals(name)) {
                continue;
            }

            String uuid = info.getChildContent("uuid");
            VFiler vFiler = new VFiler(name, uuid, pFiler);
            try {
                // Tunneling makes loadExports and loadLunSerialNumbers run against this vfiler.
                // The finally block clears it on every path, so later calls on the shared NaServer
                // go to the filer itself.
                pNaServer.setVfilerTunneling(name);

                Set<String> exports = loadExports(pNaServer);
                vFiler.setExports(exports);
                Set<String> lunSns = loadLunSerialNumbers(pNaServer);
                vFiler.setLunSns(lunSns);
            } catch (Exception e) {
                logger.error("Failed getting serials for vFiler " + name, e);
            } finally {
                pNaServer.setVfilerTunneling(null);
            }

            // The vfnets addresses come from the list reply itself, so they are read after
            // tunneling is cleared. Loopback addresses are excluded, as in loadIpAddrs.
            NaElement vfnets = info.getChildByName("vfnets");
            List<NaElement> netInfos = vfnets.getChildren();
            for (NaElement netInfo : netInfos) {
                String ipAddr = netInfo.getChildContent("ipaddress");
                InetAddress inetAddr = InetAddress.getByName(ipAddr);

                if (!inetAddr.isLoopbackAddress()) {
                    vFiler.addIpAddr(inetAddr.getHostAddress());
                }
            }
            vFilers.add(vFiler);

        }

        logger.debug("loadVFilers completed.");
        return vFilers;
    }

    /**
     * 
     * Gets a set of unique LUN serial numbers for the given filer.
     * 
     * @param pNaServer  the filer to get the LUN serial numbers for.
     * @return an Set of unique LUN serial numbers for the filer specified.
     * @throws ZapiException
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    static Set<String> loadLunSerialNumbers(NaServer pNaServer)
                    throws ZapiException, NaAuthenticationException,
                    NaAPIFailedException, NaProtocolException, IOException {

        logger.info("Executing loadLunSerialNumbers.");
        NaElement luns = getNaElem(pNaServer, "lun-list-info", "luns");
        List<NaElement> infos = luns.getChildren();

        Set<String> serials = new HashSet<String>();

        // The set removes duplicates, so a serial reported for several LUNs appears once.
        for (NaElement info : infos) {
            String serial = info.getChildContent("serial-number");

            logger.debug("Adding LUN serial: " + serial);
            serials.add(serial);
        }

        logger.debug("loadLunSerialNumbers completed");
        return serials;
    }
}
