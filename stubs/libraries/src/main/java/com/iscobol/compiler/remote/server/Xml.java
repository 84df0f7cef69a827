// Part of the remote compiler server stand-in: small DOM helpers for the configuration XML.
package com.iscobol.compiler.remote.server;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml {
    private Xml() {
    }

    /** Direct child elements with this tag name, in document order. */
    static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(nodeName(n)))
                result.add((Element) n);
        }
        return result;
    }

    static Element child(Element parent, String tag) {
        List<Element> l = children(parent, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The attribute's value, or null when it is absent or empty. */
    static String attr(Element e, String name) {
        if (!e.hasAttribute(name))
            return null;
        String v = e.getAttribute(name);
        return v.length() == 0 ? null : v;
    }

    static String nodeName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }
}
