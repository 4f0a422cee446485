/*
 * Wraps a storage system record with an NaServer connection and fills the record from ZAPI calls
 * made through ZapiUtil. setZapiServer must be called before any load, giveback or takeover
 * method, because each passes the stored server straight to ZapiUtil. Each of these methods sends
 * any exception to handleException. That method logs the exception, marks the record disconnected,
 * turns it into a typed ZapiException stored on the record and rethrows it. Building the wrapper
 * marks the record connected at once.
 */
package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.CfStatus;
import com.soltevo.mcpv.data.Filer;
import com.soltevo.mcpv.exception.ZapiException;

import java.net.ConnectException;
import java.net.UnknownHostException;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaCertificateException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

public class ConnectedFiler {

    private static Logger logger = Logger.getLogger(ConnectedFiler.class);
    private final Filer filer;
    private NaServer zapiServer;
    
    public ConnectedFiler(Filer filer) {
        this.filer = filer;
        this.filer.setConnected(true);
    }

    public Filer getFiler() {
        return filer;
    }

    public void setZapiServer(NaServer zapiServer) {
        this.zapiServer = zapiServer;
    }
    
    public String getTargetName() {
        return filer.getHostname();
    }
    
    public String toString() {
        return filer.toString();
    }
    
    public void loadSystemInfo() throws ZapiException {
        try {
            NaElement sys = ZapiUtil.getNaElem(zapiServer, "system-get-info", "system-info");
            filer.setName(sys.getChildContent("system-name"));
            filer.setId(sys.getChildContent("system-id"));
            filer.setPartnerName(sys.getChildContent("partner-system-name"));
            filer.setPartnerId(sys.getChildContent("partner-system-id"));
        } catch (Exception ze) {
            handleException(ze);
        }
    }
    
    public CfStatus loadCfStatus() throws ZapiException {
        try {
            CfStatus cfStatus = ZapiUtil.getCfStatus(zapiServer);
            filer.setCfState(cfStatus.getState());
            // Connected is set only for the CONNECTED state; other states leave the flag as it
            // was.
            if (cfStatus.getState().equals(CfStatus.CfState.CONNECTED)) {
                filer.setConnected(true);
            }
            // A successful status read clears any exception left on the record by an earlier
            // failed call.
            filer.setException(null);
            logger.debug("Filer: " + filer.getName() + " & cf status: " + cfStatus);
            return cfStatus;
        } catch (Exception ze) {
            handleException(ze);
        }
        // handleException always throws, so this return is never reached; the compiler still
        // requires it because it cannot see that.
        return null;
    }


    public void loadIpAddrs() throws ZapiException {
        try {
            filer.setIpAddrs(ZapiUtil.loadIpAddrs(zapiServer));
        } catch (Exception ze) {
            handleException(ze);
        }
    }

    public void loadLunSerialNumbers() throws ZapiException {
        try {
            filer.setLunSns(ZapiUtil.loadLunSerialNumbers(zapiServer));
        } catch (Exception ze) {
            handleException(ze);
        }
    }
    
    public void loadExports() throws ZapiException {
        try {
            filer.setExports(ZapiUtil.loadExports(zapiServer));
        } catch (Exception ze) {
            handleException(ze);
        }
    }

    public void loadVFilers() throws ZapiException {
        try {
            filer.setVFilers(ZapiUtil.loadVFilers(zapiServer, filer));
        } catch (Exception ze) {
            handleException(ze);
        }
    }
    
    public void giveback(boolean skipReadiness) throws ZapiException {
        try {
            ZapiUtil.giveback(zapiServer, skipReadiness);
        } catch (Exception ze) {
            handleException(ze);
        }
    }
    
    public void takeover(boolean skipReadiness) throws ZapiException {
        try {
            ZapiUtil.takeover(zapiServer, skipReadiness);
        } catch (Exception ze) {
            handleException(ze);
        }
    }
    
    /**
     * Always ends by throwing, so callers never get a normal return from it.
     */
    void handleException(Exception ex) throws ZapiException {
        logger.error(ex.toString());
        filer.setConnected(false);
        ZapiException ze = null;
        try {
            // Streamline exceptions
            throw ex;
        } catch (UnknownHostException uhe) {
            ze = new ZapiException("Please provide the Storage system IP or name: " +
                    uhe.getMessage(), ZapiException.Type.UNKNOWN_HOST);
        } catch (NaCertificateException ape) {
            ze = new ZapiException((filer.isSsl() ? "SSL " : "") + "Connection failed to host " +
                    filer.getName() + "(" + filer.getHostname() + "): " +
                    ape.getMessage(), ZapiException.Type.CONNECTION_FAILURE);
        } catch (NaAuthenticationException aee) {
            ze = new ZapiException("Authentication failed to " +
                    filer.getName() + "(" + filer.getHostname() + ") for user " +
                    filer.getUsername(), ZapiException.Type.AUTHENTICATION_FAILURE);
        } catch (NaAPIFailedException ne) {
            // Unlike every other case, this one leaves the record marked connected, reversing the
            // setConnected(false) made at the start.
            logger.error("HandleException: ", ex);
            ze = new ZapiException("API Exception on " + filer.getHostname() + ": " +
                    ex.getMessage(), ZapiException.Type.OTHER);
            //If this happens, then the connection should be ok.
            filer.setConnected(true);
        } catch (ConnectException ce) {
            ze = new ZapiException("Please check the provided IP address or Storage name: " +
                    ce.getMessage(), ZapiException.Type.CONNECTION_EXCEPTION);
        } catch (Exception e) {
            logger.error("HandleException: ", ex);
            ze = new ZapiException("API Exception on " + filer.getHostname() + ": " +
                    ex.getMessage(), ZapiException.Type.OTHER);
        }
        // The same ZapiException is both kept on the record and thrown, so callers and later
        // readers of the record see one message and type.
        filer.setException(ze);
        throw ze;
    }
}
