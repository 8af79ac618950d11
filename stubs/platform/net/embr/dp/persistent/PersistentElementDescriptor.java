/*
 * Stand-in for the platform's persistence element descriptor
 * (net.embr.dp.persistent.PersistentElementDescriptor), which is not part of this product. It
 * keeps the name, type and default value it is given.
 */
package net.embr.dp.persistent;

public class PersistentElementDescriptor {

    private final String name;
    private final int type;
    private final String defaultValue;

    public PersistentElementDescriptor(String name, int type, String defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
