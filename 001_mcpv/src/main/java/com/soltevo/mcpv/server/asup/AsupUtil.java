package com.soltevo.mcpv.server.asup;

import com.soltevo.mcpv.data.FilerCred;
import com.soltevo.mcpv.exception.ZapiException;
import com.soltevo.mcpv.server.register.ApplicationConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * 
 * Utility class for AutoSupport.
 * 
 *
 */
public class AsupUtil {

	private static final Logger logger = Logger.getLogger(AsupUtil.class);

	protected NaServer getServer(FilerCred pFilerCred) throws UnknownHostException {
		return new NaServer(pFilerCred.getHostname());
	}

	/**
	 * log the EMS message .
	 * 
	 * @param pFilerCred the credential of the target filer.
	 * @param pAsupMsg the ASUP message body.
	 * @param pEventId the ASUP event ID.
	 * @param pCategoryEnum the ASUP category.
	 * @param pAsupLogEnum the ASUP log level.
	 * @return true if the ASUP logged successfully; otherwise, false.
	 * @throws NaAPIFailedException
	 * @throws ZapiException
	 * @throws UnknownHostException 
	 */
	public Boolean emsLogger(FilerCred pFilerCred, String pAsupMsg, String pEventId, AsupCategoryEnum pCategoryEnum, AsupLogEnum pAsupLogEnum) throws NaAPIFailedException, ZapiException, UnknownHostException {

		NaServer naServer = getServer(pFilerCred);
		// The server type, transport type and style codes are set here before any invoke. The
		// transport type and port are chosen together from isSsl, so keep them in step.
		naServer.setServerType(1);
		
		if(pFilerCred.isSsl()){
			naServer.setTransportType(NaServer.TRANSPORT_TYPE_HTTPS);
			naServer.setPort(443);
		}else{
			naServer.setTransportType(NaServer.TRANSPORT_TYPE_HTTP);
			naServer.setPort(80);	
		}
		naServer.setStyle(1);

		naServer.setAdminUser(pFilerCred.getUsername(), pFilerCred.getPassword());

		String eventSource = ApplicationConstants.ASUP_EVENT_SOURCE;
		String version = ApplicationConstants.ASUP_VERSION;
		Boolean sendAlert = false;
		// The event source and version come from application.properties. Alerts are always off on
		// this path, so auto-support is sent as "false".
		return emsLogger(naServer, pAsupMsg, pAsupLogEnum.asupEmsLevel(), eventSource, version, sendAlert, pEventId, pCategoryEnum.getasupCategory());
		
	}

	/**
	 * log the EMS message and send AutoSupport
	 * 
	 * @param server
	 * @param pAsupMsg
	 * @param pAsupLevel the log level to write the message with.
	 * @param pEventSource
	 * @param version
	 * @param pSendAlert
	 * @param pEventId
	 * @param pCategory
	 * @return true if the ASUP logged successfully; otherwise, false.
	 * @throws NaAPIFailedException
	 * @throws ZapiException
	 */
	private boolean emsLogger(NaServer server, String pAsupMsg, String pAsupLevel, 
			String pEventSource, String version, Boolean pSendAlert, String pEventId, String pCategory) throws NaAPIFailedException, ZapiException {
		
		// Null inputs are replaced so every child element gets a value: the event id becomes "0"
		// and the category a single space.
		if (null == pEventId) {
			pEventId = "0";
		}


		if (null == pCategory) {
			pCategory = " ";
		}

		// If the local hostname cannot be resolved, "unknown" is sent as computer-name instead of
		// failing the log.
		String host = "unknown";
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			logger.error("emsLogger: Unable to get local host's hostname.");
		}

		NaElement naElement = new NaElement("ems-autosupport-log");
		naElement.addNewChild("auto-support", pSendAlert.toString());
		naElement.addNewChild("category", pCategory);
		naElement.addNewChild("computer-name", host);
		naElement.addNewChild("event-description", pAsupMsg);   
		naElement.addNewChild("app-version", version);
		naElement.addNewChild("event-id", pEventId);
		naElement.addNewChild("event-source", pEventSource);   
		naElement.addNewChild("log-level", pAsupLevel);
		logger.debug("logging level " + pAsupLevel + " to EMS: " + pAsupMsg);
		
		try {
			NaElement proxyAnswer = server.invokeElem(naElement);

			// A null reply, or a status other than "passed" in any case, returns false. An
			// exception in the call is logged and rethrown as ZapiException carrying only the
			// message.
			if (proxyAnswer == null)
				return false;
			logger.debug("invokeZAPI: api-proxy " + proxyAnswer.getAttr("status"));
			if (!proxyAnswer.getAttr("status").equalsIgnoreCase("passed")) {
				return false;
			}
		} catch (Exception ex) {
			logger.error("Unable to add message to EMS on storage system. "+pAsupMsg, ex);
			throw new ZapiException(ex.getMessage());
		}
		return true;
	}

	/**
	 * replace placeholders in ASUP messages.
	 * 
	 * @param pAsupMsg
	 * @param arguments
	 * @return
	 */
	public String formatMessage(String pAsupMsg, String... arguments) {
		// The index advances for every argument, so argument n always fills "{n}", every
		// occurrence of it. For example, "Added {0} to {1}" with "a", "b" gives "Added a to b".
		int i = 0;
		for (String argument : arguments) {
			String placeHolder = ApplicationConstants.LEFT_CURLY_BRACKET + (i++) + ApplicationConstants.RIGHT_CURLY_BRACKET;
			// Replacement runs in argument order, so a "{1}" inside the first argument is itself
			// replaced by the second argument.
			if (pAsupMsg.contains(placeHolder)) {
				pAsupMsg = pAsupMsg.replace(placeHolder, argument);
			}
		}
		return pAsupMsg;
	}

}
