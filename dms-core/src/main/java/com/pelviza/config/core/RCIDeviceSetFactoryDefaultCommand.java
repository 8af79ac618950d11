/*
 * An RCI command named set_factory_default; the no-argument form starts with an empty parameter
 * node of that name.
 */
package com.pelviza.config.core;

public class RCIDeviceSetFactoryDefaultCommand extends RciCommand {

    static final long serialVersionUID = 1L;

    public RCIDeviceSetFactoryDefaultCommand() {
        super(null);
    }

    public RCIDeviceSetFactoryDefaultCommand(KvpNode parameters) {
        super(parameters);
    }

    public String getName() {
        return "set_factory_default";
    }
}
