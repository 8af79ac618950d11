package com.pelviza.dms;

import com.pelviza.config.core.RciCommand;

/**
 * The link to a connected physical device. doCommand sends the command to the device and fills
 * the command's result data and errors from its answer.
 */
public interface PhysicalDeviceAdapter {

    public void doCommand(RciCommand command);
}
