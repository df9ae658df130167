/*
 * Holds one CustomerConnectionInfo, fixed at construction, and returns it unchanged from its
 * getter; it has no logic of its own.
 */
package se.tortenix.smspark.event;

import se.tortenix.smspark.api.model.CustomerConnectionInfo;

public class ConnectionInfoEvent {

    private final CustomerConnectionInfo connectionInfo;

    public ConnectionInfoEvent(CustomerConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public CustomerConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }
}
