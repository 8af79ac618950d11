/*
 * An RCI command named restore; the no-argument form starts with an empty parameter node of that
 * name.
 */
package com.pelviza.config.core;

public class RCIDeviceRestoreCommand extends RciCommand {

    static final long serialVersionUID = 1L;

    public RCIDeviceRestoreCommand() {
        super(null);
    }

    public RCIDeviceRestoreCommand(KvpNode parameters) {
        super(parameters);
    }

    public String getName() {
        return "restore";
    }
}
