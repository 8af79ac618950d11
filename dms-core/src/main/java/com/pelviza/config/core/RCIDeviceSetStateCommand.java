/*
 * An RCI command named set_state; the no-argument form starts with an empty parameter node of that
 * name.
 */
package com.pelviza.config.core;

public class RCIDeviceSetStateCommand extends RciCommand {

    static final long serialVersionUID = 1L;

    public RCIDeviceSetStateCommand() {
        super(null);
    }

    public RCIDeviceSetStateCommand(KvpNode parameters) {
        super(parameters);
    }

    public String getName() {
        return "set_state";
    }
}
