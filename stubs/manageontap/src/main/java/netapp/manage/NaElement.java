/*
 * Stand-in for the ZAPI client library (package netapp.manage), which no registry serves:
 * a small replacement written from its callers in this project.
 */
package netapp.manage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** An element of a ZAPI request or reply: a name, attributes, content and child elements. */
public class NaElement {
    private final String name;
    private final Map<String, String> attrs = new LinkedHashMap<String, String>();
    private final List<NaElement> children = new ArrayList<NaElement>();
    private String content;

    public NaElement(String name) {
        this.name = name;
    }

    public NaElement(String name, String content) {
        this.name = name;
        this.content = content;
    }

    /** Builds the element from a parsed XML element, namespaces dropped. */
    static NaElement fromDom(Element elem) {
        NaElement result = new NaElement(elem.getLocalName() != null ? elem.getLocalName() : elem.getTagName());
        for (int i = 0; i < elem.getAttributes().getLength(); i++) {
            Node attr = elem.getAttributes().item(i);
            result.attrs.put(attr.getNodeName(), attr.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                result.children.add(fromDom((Element) node));
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        if (result.children.isEmpty()) {
            result.content = text.toString();
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getAttr(String attrName) {
        return attrs.get(attrName);
    }

    public void setAttr(String attrName, String value) {
        attrs.put(attrName, value);
    }

    public void addChildElem(NaElement child) {
        children.add(child);
    }

    public void addNewChild(String childName, String value) {
        children.add(new NaElement(childName, value));
    }

    public NaElement getChildByName(String childName) {
        for (NaElement child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /** The content of the named child, or null when there is no such child. */
    public String getChildContent(String childName) {
        NaElement child = getChildByName(childName);
        return child == null ? null : child.content;
    }

    public List<NaElement> getChildren() {
        return children;
    }

    /** The element as XML text. */
    public String toEncodedString() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(name);
        for (Map.Entry<String, String> attr : attrs.entrySet()) {
            sb.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
        }
        sb.append('>');
        if (content != null) {
            sb.append(escape(content));
        }
        for (NaElement child : children) {
            sb.append(child.toEncodedString());
        }
        return sb.append("</").append(name).append('>').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        return toEncodedString();
    }
}
