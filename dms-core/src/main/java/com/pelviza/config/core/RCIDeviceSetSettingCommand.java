/*
 * An RCI command named set_setting; the no-argument form starts with an empty parameter node of
 * that name.
 */
package com.pelviza.config.core;

public class RCIDeviceSetSettingCommand extends RciCommand {

    static final long serialVersionUID = 1L;

    public RCIDeviceSetSettingCommand() {
        super(null);
    }

    public RCIDeviceSetSettingCommand(KvpNode parameters) {
        super(parameters);
    }

    public String getName() {
        return "set_setting";
    }
}
