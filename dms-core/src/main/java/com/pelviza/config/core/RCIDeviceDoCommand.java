/*
 * An RCI command named do_command; the no-argument form starts with an empty parameter node of
 * that name.
 */
package com.pelviza.config.core;

public class RCIDeviceDoCommand extends RciCommand {

    static final long serialVersionUID = 1L;

    public RCIDeviceDoCommand() {
        super(null);
    }

    public RCIDeviceDoCommand(KvpNode parameters) {
        super(parameters);
    }

    public String getName() {
        return "do_command";
    }
}
