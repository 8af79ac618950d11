/*
 * Stand-in for the platform's persistence schema descriptor
 * (net.embr.dp.persistent.PersistentClassDescriptor), which is not part of this product. It keeps
 * the class, schema version and elements it is given.
 */
package net.embr.dp.persistent;

import java.util.ArrayList;
import java.util.List;

public class PersistentClassDescriptor {

    private final Class persistentClass;
    private final int version;
    private final List elements = new ArrayList();

    public PersistentClassDescriptor(Class persistentClass, int version) {
        this.persistentClass = persistentClass;
        this.version = version;
    }

    public void addElement(PersistentElementDescriptor element) {
        elements.add(element);
    }

    public Class getPersistentClass() {
        return persistentClass;
    }

    public int getVersion() {
        return version;
    }

    public List getElements() {
        return elements;
    }
}
