/*
 * Caches each SoftDevice by id after its first activation and builds its SoftDeviceProperties
 * lazily from the device's settings and state. It registers itself as the change listener when the
 * single instance is made, so later writes to a device's cached data refresh any properties
 * already built; devices without properties are skipped until getProperties builds them. A managed
 * device offering may be set before properties exist and is applied when they are built. Every
 * public method is synchronized on the one instance.
 */
package com.pelviza.dms;

import java.util.HashMap;

import net.embr.rm.db.ManagedDeviceOffering;

/**
 * Keeps one active instance of each soft device, so every caller works on the same object, and
 * keeps each device's properties current as its cached data changes.
 */
public class SoftDeviceManager implements SoftDeviceChangeListener {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static SoftDeviceManager instance;

    private HashMap devices = new HashMap();
    private HashMap properties = new HashMap();
    /**
     * Offerings by device id, kept even for devices whose properties are not built yet.
     */
    private HashMap managedDevices = new HashMap();

    public static synchronized SoftDeviceManager getInstance() {
        if (instance == null) {
            instance = new SoftDeviceManager();
            // Done inside the creation branch, so the listener is registered only once.
            SoftDeviceImpl.registerChangeListener(instance);
        }
        return instance;
    }

    /**
     * The first call activates the device from storage and starts its pending operations.
     */
    public synchronized SoftDevice getSoftDevice(String deviceId) throws DeviceNotProvisionedException {
        SoftDevice device = (SoftDevice)devices.get(deviceId);
        if (device == null) {
            // If activation throws DeviceNotProvisionedException nothing is cached, so a later
            // call tries again.
            device = SoftDeviceImpl.activate(deviceId);
            devices.put(deviceId, device);
            // Runs only once per device, on its first activation.
            device.doPendingOperationsAysynchronously();
        }
        return device;
    }

    /**
     * Returns null when the device is not provisioned.
     */
    public synchronized SoftDeviceProperties getProperties(String deviceId) {
        SoftDeviceProperties props = (SoftDeviceProperties)properties.get(deviceId);
        if (props == null) {
            SoftDevice device;
            try {
                // May activate the device as a side effect.
                device = getSoftDevice(deviceId);
            } catch (DeviceNotProvisionedException e) {
                // The null result is not cached; the next call tries again.
                return null;
            }
            props = new SoftDeviceProperties(deviceId);
            // May be null when setManagedDevice has not been called for this id.
            props.setManagedDevice((ManagedDeviceOffering)managedDevices.get(deviceId));
            props.updateSettingProperties(device);
            props.updateStateProperties(device);
            properties.put(deviceId, props);
        }
        return props;
    }

    public synchronized void setManagedDevice(String deviceId, ManagedDeviceOffering mdo) {
        managedDevices.put(deviceId, mdo);
        SoftDeviceProperties props = (SoftDeviceProperties)properties.get(deviceId);
        if (props != null) props.setManagedDevice(mdo);
    }

    public synchronized void softDeviceChanged(SoftDevice device, int eventType) {
        SoftDeviceProperties props = (SoftDeviceProperties)properties.get(device.getDeviceId());
        if (props == null) return;
        // Event type 1 refreshes settings; any other value refreshes state.
        if (eventType == 1) {
            props.updateSettingProperties(device);
        } else {
            props.updateStateProperties(device);
        }
    }
}
