/*
 * Builds, searches, merges and serializes trees of KvpNode objects. Children keep insertion order
 * and are found by a linear scan by name, while the index attribute tells same-named siblings
 * apart when a path is walked or a tree is merged. merge and mergeChild fold one tree into another
 * and copy any subtree that has no counterpart, so nodes of the source never end up in the target.
 * appendXml writes a node and its accepted descendants recursively, and fromElement reads a DOM
 * tree back, turning error and warning elements into RciCommandError entries on their parent.
 */
package com.pelviza.config.core;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A named node of an RCI tree: a string value, attributes, hidden attributes (kept on this side
 * and never written to XML), errors and ordered children. Nodes hold no parent, so one node may
 * be added to several trees.
 */
public class KvpNode implements Serializable {

    static final long serialVersionUID = 1L;

    private String name;
    private String value;
    /**
     * Keeps insertion order, so toXml writes attributes in the order they were first set; setting
     * an existing name again keeps its place.
     */
    private HashMap attributes = new LinkedHashMap();
    /**
     * Unordered, accepts null values, and appendXml never writes it.
     */
    private HashMap hiddenAttributes = new HashMap();
    private ArrayList errors = new ArrayList();
    /**
     * Several children may share a name; lookups by name take the first.
     */
    private ArrayList children = new ArrayList();

    /**
     * Leaves name null, so such a node matches no getChild lookup, and mergeChild always adds a
     * copy of it instead of merging.
     */
    public KvpNode() {
    }

    public KvpNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null, so XML output and comparisons need no null check; a cleared node reads as the
     * empty string.
     */
    public String getStringValue() {
        return value == null ? "" : value;
    }

    public void setStringValue(String value) {
        this.value = value;
    }

    public KvpNode getChild(String childName) {
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            KvpNode child = (KvpNode)iter.next();
            // childName must not be null, since equals is called on it.
            if (childName.equals(child.getName())) return child;
        }
        return null;
    }

    /**
     * Walks one level per name, taking at each level the child of that name whose index
     * attribute is the matching number.
     */
    public KvpNode getChild(String[] names, int[] indexes) {
        KvpNode node = this;
        // Stops early with null once a level has no match; an empty names array returns this node,
        // and indexes must be at least as long as names. Example: names {"port","speed"} with
        // indexes {1,0} finds the port child with index "1", then its speed child with index "0".
        for (int i = 0; node != null && i < names.length; i++) {
            KvpNode found = null;
            Iterator iter = node.children.iterator();
            while (found == null && iter.hasNext()) {
                KvpNode child = (KvpNode)iter.next();
                // A child without an index attribute never matches, because the number's text is
                // compared against null.
                if (names[i].equals(child.getName())
                        && String.valueOf(indexes[i]).equals(child.getAttribute("index"))) {
                    found = child;
                }
            }
            node = found;
        }
        return node;
    }

    public int getChildCount() {
        return children.size();
    }

    public int getChildCount(String childName) {
        // Counts by collecting into a throwaway list, which costs one full scan.
        return getChildren(childName, new ArrayList()).size();
    }

    public Collection getChildren(Collection result) {
        // Adds the child nodes themselves, so changes made through these elements show in this
        // tree.
        result.addAll(children);
        return result;
    }

    public Collection getChildren(String childName, Collection result) {
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            KvpNode child = (KvpNode)iter.next();
            if (childName.equals(child.getName())) result.add(child);
        }
        return result;
    }

    public void addChild(KvpNode child) {
        if (child != null) children.add(child);
    }

    /**
     * Removes every child of that name, going through the iterator so the scan can continue after
     * each removal.
     */
    public void removeChild(String childName) {
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            if (childName.equals(((KvpNode)iter.next()).getName())) iter.remove();
        }
    }

    /**
     * Merges a copy of the node into this one: into the child of the same name and index
     * attribute when there is one, otherwise as a new child.
     */
    public void mergeChild(KvpNode node) {
        if (node == null) return;
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            KvpNode child = (KvpNode)iter.next();
            // Two nodes without an index attribute count as matching. Example: merging a port with
            // index "2" into a node holding a port with index "1" adds a copy, while a second port
            // with index "1" updates the existing child.
            if (node.getName() != null && node.getName().equals(child.getName())
                    && equal(node.getAttribute("index"), child.getAttribute("index"))) {
                // Values and attributes from the source overwrite those of the target key by key;
                // a null value keeps the target's, and the source's errors are not carried over on
                // this path.
                if (node.value != null) child.value = node.value;
                child.attributes.putAll(node.attributes);
                child.hiddenAttributes.putAll(node.hiddenAttributes);
                child.merge(node);
                // Only the first matching child is updated.
                return;
            }
        }
        // A copy is added, so later changes to either tree leave the other's structure alone.
        children.add(node.copy());
    }

    public void merge(KvpNode node) {
        // Only the source's children are folded in; its own name, value and attributes are
        // ignored.
        if (node == null) return;
        Iterator iter = node.children.iterator();
        while (iter.hasNext()) {
            mergeChild((KvpNode)iter.next());
        }
    }

    public void clear() {
        // Attributes and hidden attributes survive a clear; only children, errors and the value
        // are reset.
        children = new ArrayList();
        errors = new ArrayList();
        value = null;
    }

    /**
     * Children are copied deeply, while attribute strings and error objects are shared with the
     * original; callers cast the result back to KvpNode.
     */
    public Object copy() {
        KvpNode copy = new KvpNode(name);
        copy.value = value;
        copy.attributes.putAll(attributes);
        copy.hiddenAttributes.putAll(hiddenAttributes);
        copy.errors.addAll(errors);
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            copy.children.add(((KvpNode)iter.next()).copy());
        }
        return copy;
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String attrName, String attrValue) {
        if (attrValue == null) attributes.remove(attrName);
        else attributes.put(attrName, attrValue);
    }

    public String getAttribute(String attrName) {
        return (String)attributes.get(attrName);
    }

    /**
     * Unlike setAttribute, a null value is stored here, and it reads back the same as an absent
     * one.
     */
    public void setHiddenAttribute(String attrName, String attrValue) {
        hiddenAttributes.put(attrName, attrValue);
    }

    public String getHiddenAttribute(String attrName) {
        return (String)hiddenAttributes.get(attrName);
    }

    public void addError(RciCommandError error) {
        errors.add(error);
    }

    public boolean hasLocalErrors() {
        // Looks only at this node; hasErrors below walks the whole subtree.
        return !errors.isEmpty();
    }

    public boolean hasErrors() {
        return !getErrors(new ArrayList()).isEmpty();
    }

    /**
     * Adds the errors of this node and of every node below it.
     */
    public Collection getErrors(Collection result) {
        // Order is this node's errors first, then each child's subtree depth first in child order.
        result.addAll(errors);
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            ((KvpNode)iter.next()).getErrors(result);
        }
        return result;
    }

    /**
     * Writes this node as an RCI element named tag. Errors are written as error or warning
     * elements; children the filter does not accept are left out.
     */
    public String toXml(String tag, KvpNodeAttributeFilter filter) {
        StringBuffer xml = new StringBuffer();
        appendXml(xml, tag, filter);
        return xml.toString();
    }

    private void appendXml(StringBuffer xml, String tag, KvpNodeAttributeFilter filter) {
        // The root is always written; the filter is checked only for children, at every level, and
        // a rejected child drops its whole subtree. Attribute names are written as they are; only
        // values are escaped.
        xml.append('<').append(tag);
        Iterator iter = attributes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry attr = (Map.Entry)iter.next();
            xml.append(' ').append(attr.getKey()).append("=\"").append(escape((String)attr.getValue())).append('"');
        }
        // The value comes before error elements and children, so a node with children may also
        // carry text.
        xml.append('>').append(escape(getStringValue()));
        iter = errors.iterator();
        while (iter.hasNext()) {
            RciCommandError error = (RciCommandError)iter.next();
            // Any type other than ERROR is written as warning.
            String kind = error.getType() == RciCommandError.ERROR ? "error" : "warning";
            xml.append('<').append(kind).append(" id=\"").append(error.getId()).append("\"><desc>")
               .append(escape(error.getDescription())).append("</desc></").append(kind).append('>');
        }
        iter = children.iterator();
        while (iter.hasNext()) {
            KvpNode child = (KvpNode)iter.next();
            // Each child uses its own name as tag, whatever tag the root was given.
            if (filter == null || filter.accepts(child)) child.appendXml(xml, child.getName(), filter);
        }
        xml.append("</").append(tag).append('>');
    }

    /**
     * Reads an RCI XML document into a tree rooted at its document element. Error and warning
     * elements become errors of the node that holds them.
     */
    public static KvpNode parseXml(String xml) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Reports a parse failure only through the exception, not on the console.
        builder.setErrorHandler(new DefaultHandler());
        Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        return fromElement(root);
    }

    /**
     * Recurses once per element; the text of an element is kept only when it has no element
     * children.
     */
    private static KvpNode fromElement(Element element) {
        KvpNode node = new KvpNode(element.getTagName());
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            node.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuffer text = new StringBuffer();
        boolean hasElements = false;
        for (Node item = element.getFirstChild(); item != null; item = item.getNextSibling()) {
            if (item instanceof Element) {
                Element child = (Element)item;
                hasElements = true;
                if ("error".equals(child.getTagName()) || "warning".equals(child.getTagName())) {
                    String id = child.getAttribute("id");
                    // The error element is parsed only to find its desc child; its other content
                    // is dropped.
                    KvpNode desc = fromElement(child).getChild("desc");
                    // DOM gives an empty string for a missing id attribute, which maps to id 0; a
                    // non-numeric id throws NumberFormatException out of parseXml.
                    node.addError(new RciCommandError("", id.length() == 0 ? 0 : Integer.parseInt(id),
                        "error".equals(child.getTagName()) ? RciCommandError.ERROR : RciCommandError.WARNING,
                        desc == null ? "" : desc.getStringValue()));
                } else {
                    node.addChild(fromElement(child));
                }
            } else if (item.getNodeType() == Node.TEXT_NODE || item.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Comments and processing instructions are skipped; text and CDATA pieces are
                // joined in order.
                text.append(item.getNodeValue());
            }
        }
        // Example: a speed element holding 100 gets the value "100", but a port element holding
        // text and a speed element keeps a null value, so whitespace between elements is dropped.
        // Error and warning elements count as elements too.
        if (!hasElements) node.setStringValue(text.toString());
        return node;
    }

    /**
     * Covers the four characters that matter inside element text and double-quoted attributes;
     * text must not be null.
     */
    private static String escape(String text) {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') escaped.append("&lt;");
            else if (c == '>') escaped.append("&gt;");
            else if (c == '&') escaped.append("&amp;");
            else if (c == '"') escaped.append("&quot;");
            else escaped.append(c);
        }
        return escaped.toString();
    }

    private static boolean equal(String a, String b) {
        // Null-safe equality where two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }
}
