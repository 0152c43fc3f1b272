package org.belvafen.service.transformation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps one node of the XMI 1.x document ({@link Xmi1toXmi2#document}) for its conversion to XMI 2.
 */
public class AdapterNode
{
    private final Node domNode;

    public AdapterNode(Node node)
    {
        domNode = node;
    }

    /**
     * @return the child elements, in document order
     */
    public List<Node> getElements()
    {
        List<Node> elements = new ArrayList<Node>();
        for (Node child = domNode.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE)
                elements.add(child);
        return elements;
    }

    public boolean hasChildElements()
    {
        return !getElements().isEmpty();
    }

    /**
     * @return "name" for an element holding only a CDATA or non-blank text, the attribute that receives
     *         it, else null
     */
    public String getTagAttribName()
    {
        Node first = domNode.getFirstChild();
        if (first == null || hasChildElements())
            return null;
        if (first.getNodeType() == Node.CDATA_SECTION_NODE
            || (first.getNodeType() == Node.TEXT_NODE && !first.getNodeValue().isBlank()))
            return "name";
        return null;
    }

    /**
     * @return the attributes of this node whose value is the id of an element of the document
     */
    public List<String> getAttribRefName()
    {
        List<String> refs = new ArrayList<String>();
        NamedNodeMap attributes = domNode.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++)
        {
            String name = attributes.item(i).getNodeName();
            if (name.startsWith("xmlns") || name.startsWith("xmi.") || name.startsWith("xmi:")
                || name.equals("name"))
                continue;
            NodeList all = Xmi1toXmi2.document.getElementsByTagName("*");
            for (int j = 0; j < all.getLength(); j++)
            {
                if (new AdapterNode(all.item(j)).getElementbyID(attributes.item(i).getNodeValue()) != null)
                {
                    refs.add(name);
                    break;
                }
            }
        }
        return refs;
    }

    public String getRefValue(String attr)
    {
        return ((Element) domNode).getAttribute(attr);
    }

    public Node getAttribNode(String attr)
    {
        return ((Element) domNode).getAttributeNode(attr);
    }

    /**
     * @return this node when its xmi.id (or xmi:id) is the given id, else null; descendants are not searched
     */
    public Node getElementbyID(String id)
    {
        Element element = (Element) domNode;
        if (!id.isEmpty() && (id.equals(element.getAttribute("xmi.id")) || id.equals(element.getAttribute("xmi:id"))))
            return domNode;
        return null;
    }

    /**
     * Makes this root element an XMI 2 root: the content of an XMI.content envelope moves up into the root
     * (the XMI.header is dropped), the XMI 2 version and namespaces are set, and the root is named
     * &lt;mm&gt;:Model.
     */
    public void firstTransf(String mm)
    {
        Element root = (Element) domNode;
        Node content = null;
        for (Node child : getElements())
            if (child.getNodeName().equals("XMI.content"))
                content = child;
        if (content != null)
        {
            for (Node child : getElements())
                if (child.getNodeName().equals("XMI.header"))
                    root.removeChild(child);
            while (content.getFirstChild() != null)
                root.insertBefore(content.getFirstChild(), content);
            root.removeChild(content);
        }
        root.removeAttribute("xmi.version");
        if (!root.hasAttribute("xmi:version"))
            root.setAttribute("xmi:version", "2.0");
        if (!root.hasAttribute("xmlns:xmi"))
            root.setAttribute("xmlns:xmi", "http://www.omg.org/XMI");
        if (!root.hasAttribute("xmlns:" + mm))
            root.setAttribute("xmlns:" + mm, mm + ".ecore");
        Xmi1toXmi2.document.renameNode(root, root.getAttribute("xmlns:" + mm), mm + ":Model");
    }
}
