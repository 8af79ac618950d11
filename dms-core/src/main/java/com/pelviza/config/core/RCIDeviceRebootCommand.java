/*
 * An RCI command named reboot; the no-argument form starts with an empty parameter node of that
 * name.
 */
package com.pelviza.config.core;

public class RCIDeviceRebootCommand extends RciCommand {

    static final long serialVersionUID = 1L;

    public RCIDeviceRebootCommand() {
        super(null);
    }

    public RCIDeviceRebootCommand(KvpNode parameters) {
        super(parameters);
    }

    public String getName() {
        return "reboot";
    }
}
