/*
 * An RCI command named query_state; the no-argument form starts with an empty parameter node of
 * that name.
 */
package com.pelviza.config.core;

public class RCIDeviceQueryStateCommand extends RciCommand {

    static final long serialVersionUID = 1L;

    public RCIDeviceQueryStateCommand() {
        super(null);
    }

    public RCIDeviceQueryStateCommand(KvpNode parameters) {
        super(parameters);
    }

    public String getName() {
        return "query_state";
    }
}
