package com.pelviza.config.core;

import java.io.Serializable;

/**
 * Chooses which nodes are written to RCI XML. A node matches when its attribute (its hidden
 * attribute when hidden is set) of the given name holds the given value. With include set only
 * matching nodes are written; without it matching nodes are left out.
 */
public class KvpNodeAttributeFilter implements Serializable {

    static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private boolean include;
    private boolean hidden;

    public KvpNodeAttributeFilter(String name, String value, boolean include, boolean hidden) {
        this.name = name;
        this.value = value;
        this.include = include;
        this.hidden = hidden;
    }

    public boolean accepts(KvpNode node) {
        String attr = hidden ? node.getHiddenAttribute(name) : node.getAttribute(name);
        return value.equals(attr) == include;
    }
}
