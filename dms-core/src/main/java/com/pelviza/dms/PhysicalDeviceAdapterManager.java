package com.pelviza.dms;

import java.util.HashMap;

/**
 * Holds the adapter of each connected device. The host adds a device's adapter when the device
 * connects and removes it when the device goes away.
 */
public class PhysicalDeviceAdapterManager {

    private static final PhysicalDeviceAdapterManager instance = new PhysicalDeviceAdapterManager();

    private HashMap adapters = new HashMap();

    public static PhysicalDeviceAdapterManager getInstance() {
        return instance;
    }

    public synchronized PhysicalDeviceAdapter getPhysicalDeviceAdapter(String deviceId) throws DeviceNotConnectedException {
        PhysicalDeviceAdapter adapter = (PhysicalDeviceAdapter)adapters.get(deviceId);
        if (adapter == null) throw new DeviceNotConnectedException(deviceId);
        return adapter;
    }

    public synchronized void addPhysicalDeviceAdapter(String deviceId, PhysicalDeviceAdapter adapter) {
        adapters.put(deviceId, adapter);
    }

    public synchronized void removePhysicalDeviceAdapter(String deviceId) {
        adapters.remove(deviceId);
    }
}
