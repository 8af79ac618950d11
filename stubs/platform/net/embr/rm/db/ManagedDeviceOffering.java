/*
 * Stand-in for a device's record in the platform's resource database
 * (net.embr.rm.db.ManagedDeviceOffering), which is not part of this product. It holds the values
 * the host gives it.
 */
package net.embr.rm.db;

import java.util.Date;

public class ManagedDeviceOffering {

    private final String deviceType;
    private final boolean connected;
    private final Date lastUsed;
    private final String lka;
    private final boolean restricted;
    private final String hostName;
    private final String globalIP;

    public ManagedDeviceOffering(String deviceType, boolean connected, Date lastUsed, String lka,
            boolean restricted, String hostName, String globalIP) {
        this.deviceType = deviceType;
        this.connected = connected;
        this.lastUsed = lastUsed;
        this.lka = lka;
        this.restricted = restricted;
        this.hostName = hostName;
        this.globalIP = globalIP;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public boolean isConnected() {
        return connected;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public String getLKA() {
        return lka;
    }

    public boolean getRestricted() {
        return restricted;
    }

    public String getHostName() {
        return hostName;
    }

    public String getGlobalIP() {
        return globalIP;
    }
}
