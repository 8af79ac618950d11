/*
 * Holds one error or warning with a numeric id, a source and a description, all fixed at
 * construction; toString formats them for logs and messages.
 */
package com.pelviza.config.core;

import java.io.Serializable;

/**
 * An error (type 1) or warning (type 0) reported for an RCI command or one of its nodes.
 */
public class RciCommandError implements Serializable {

    static final long serialVersionUID = 1L;

    public static final int WARNING = 0;
    public static final int ERROR = 1;

    private String source;
    private int id;
    private int type;
    private String description;

    public RciCommandError(String source, int id, int type, String description) {
        this.source = source;
        this.id = id;
        this.type = type;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        // An empty or null source is left out, so type 1, id 300 and source "" give "error 300: "
        // plus the description; any type other than ERROR prints as warning.
        String from = (source == null || source.length() == 0) ? "" : " from " + source;
        return (type == ERROR ? "error " : "warning ") + id + from + ": " + description;
    }
}
