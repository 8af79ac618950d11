package com.pelviza.config.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * An RCI command: its parameters, the attributes its caller gave it, and the result data and
 * errors it gets back. toString() is the RCI request sent to a device, and readReply() takes the
 * device's answer.
 */
public abstract class RciCommand implements Serializable {

    static final long serialVersionUID = 1L;

    private KvpNode parameters;
    private HashMap attributes = new HashMap();
    private KvpNode resultData = new KvpNode();
    private ArrayList errors = new ArrayList();
    private KvpNodeAttributeFilter xmlFilter;

    protected RciCommand(KvpNode parameters) {
        this.parameters = (parameters == null) ? new KvpNode(getName()) : parameters;
    }

    public abstract String getName();

    public KvpNode getParameters() {
        return parameters;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public HashMap getAttributes() {
        return attributes;
    }

    public boolean hasGetLatestOption() {
        return "get_latest".equals(attributes.get("action"));
    }

    public KvpNode getResultData() {
        return resultData;
    }

    public void setResultData(KvpNode resultData) {
        this.resultData = (resultData == null) ? new KvpNode() : resultData;
    }

    public void clearResult() {
        resultData = new KvpNode();
        errors = new ArrayList();
    }

    public void addError(RciCommandError error) {
        errors.add(error);
    }

    public void addProcessingError(String description) {
        addError(new RciCommandError("", 1, RciCommandError.ERROR, description));
    }

    /**
     * The command's own errors, then those held anywhere in its result data.
     */
    public Collection getErrors() {
        return resultData.getErrors(new ArrayList(errors));
    }

    public boolean hasErrors() {
        return !errors.isEmpty() || resultData.hasErrors();
    }

    public void setXmlFilter(KvpNodeAttributeFilter xmlFilter) {
        this.xmlFilter = xmlFilter;
    }

    public String toString() {
        return "<rci_request version=\"1.1\">" + parameters.toXml(getName(), xmlFilter) + "</rci_request>";
    }

    /**
     * Takes a device's rci_reply: the children of its element named like this command become the
     * result data, and errors at the reply's top level become the command's errors. A reply that
     * is not XML means the device accepted the command and returned nothing.
     */
    public void readReply(String reply) {
        KvpNode root;
        try {
            root = KvpNode.parseXml(reply);
        } catch (Exception notXml) {
            return;
        }
        setResultData(root.getChild(getName()));
        root.removeChild(getName());
        errors.addAll(root.getErrors(new ArrayList()));
    }
}
