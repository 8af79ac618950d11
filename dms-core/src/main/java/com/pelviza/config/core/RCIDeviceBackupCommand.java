/*
 * An RCI command named backup; the no-argument form starts with an empty parameter node of that
 * name.
 */
package com.pelviza.config.core;

public class RCIDeviceBackupCommand extends RciCommand {

    static final long serialVersionUID = 1L;

    public RCIDeviceBackupCommand() {
        super(null);
    }

    public RCIDeviceBackupCommand(KvpNode parameters) {
        super(parameters);
    }

    public String getName() {
        return "backup";
    }
}
