/*
 * A datastore backed by an NFS export, recording the server address and the exported path next to
 * what MCPVDatastore holds.
 */
package com.soltevo.mcpv.server;

public class NFSDatastore extends MCPVDatastore {
    private final String remoteIP, remotePath;
    
    public NFSDatastore(String name, String remoteIP, String remotePath) {
        super(name);
        this.remoteIP = remoteIP;
        this.remotePath = remotePath;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public String getRemotePath() {
        return remotePath;
    }

    /**
     * The remote address is printed under the label host rather than remoteIP.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NFSDatastore [name=");
        builder.append(name);
        builder.append(", mor=");
        builder.append(mor);
        builder.append(", host=");
        builder.append(remoteIP);
        builder.append(", remotePath=");
        builder.append(remotePath);
        builder.append(", vms=");
        builder.append(vms);
        builder.append("]");
        return builder.toString();
    }
}
