/*
 * Supplies a ConnectedFiler for a storage system record or throws ZapiException.
 */
package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.Filer;
import com.soltevo.mcpv.exception.ZapiException;

public interface FilerConnectionProvider {
    public ConnectedFiler getConnectedFiler(Filer filer) throws ZapiException;
}
