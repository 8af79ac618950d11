/*
 * An RCI command named query_setting; the no-argument form starts with an empty parameter node of
 * that name.
 */
package com.pelviza.config.core;

public class RCIDeviceQuerySettingCommand extends RciCommand {

    static final long serialVersionUID = 1L;

    public RCIDeviceQuerySettingCommand() {
        super(null);
    }

    public RCIDeviceQuerySettingCommand(KvpNode parameters) {
        super(parameters);
    }

    public String getName() {
        return "query_setting";
    }
}
