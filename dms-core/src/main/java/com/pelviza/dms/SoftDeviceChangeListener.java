package com.pelviza.dms;

/**
 * Told each time a soft device writes its cached data: eventType 1 for settings, 0 for state.
 */
public interface SoftDeviceChangeListener {

    public void softDeviceChanged(SoftDevice device, int eventType);
}
