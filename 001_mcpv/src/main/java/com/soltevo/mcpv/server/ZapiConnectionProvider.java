/*
 * Builds a ConnectedFiler that holds a configured NaServer for a filer, and fills in whichever of
 * the filer's IP address or hostname was missing by deriving it from the other.
 */
package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.Filer;
import com.soltevo.mcpv.exception.ZapiException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.manage.NaServer;

import org.apache.log4j.Logger;

public class ZapiConnectionProvider implements FilerConnectionProvider {
	private static final Logger _logger = Logger.getLogger(ZapiConnectionProvider.class);
	
	@Override
	public ConnectedFiler getConnectedFiler(Filer filer) throws ZapiException {
		ConnectedFiler connFiler = new ConnectedFiler(filer);
		InetAddress inetAddr = null;
		// The stored IP address wins when present, and the hostname is resolved only when the
		// address is null. Either branch writes the derived value back onto the filer.
		try {
			if(filer.getIpAddress() != null) {
				inetAddr = InetAddress.getByAddress(filer.getIpAddress());
				filer.setHostname(inetAddr.getHostName());
			} else {
				inetAddr = InetAddress.getByName(filer.getHostname());
				filer.setIpAddress(inetAddr.getAddress());
			}
		} catch (UnknownHostException uhe) {
			connFiler.handleException(uhe);
		}

		NaServer server = new NaServer(inetAddr,1,7);
		server.setStyle(1);
		// Without SSL the NaServer keeps its default transport and port.
		if(filer.isSsl()) {
			// HTTPS transport
			server.setTransportType(NaServer.TRANSPORT_TYPE_HTTPS);
			server.setPort(443);
		}
		server.setAdminUser(filer.getUsername(), filer.getPassword());
		connFiler.setZapiServer(server);
		return connFiler;
	}

}
