package com.zalrelix.utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// --------------------------------------------------------------------------
// Description:
//  Wraps a JAXP DOM.
// --------------------------------------------------------------------------
public class DocumentWrapper 
{
//  Instance variables.
//  --------------------------------------------------------------------
private Document         document;
private DocumentTools    documentTools = new DocumentTools();

//  Constructor.
//  ================================================================
public DocumentWrapper(URL urlData) throws IOException
{
    // Trim anything after the last '>' before parsing.
    String xmlText = URLReader.readURLStream(urlData);
    int index;
    // Scans back from the end for the last '>' so trailing bytes after the closing tag are
    // dropped; "<a/>\r\n" becomes "<a/>". An empty response makes charAt(-1) throw, and text with
    // no '>' at all keeps only its first character.
    for (index = xmlText.length() - 1; xmlText.charAt(index) != '>' && index > 0; index--);
    xmlText = xmlText.substring(0, index + 1);
    
    // Parse the XML.
    this.document = DOMReader.parseXML(new ByteArrayInputStream((xmlText + "\n").getBytes("UTF-8")));
}

//  Constructor.
//  ================================================================
public DocumentWrapper(String urlData) throws IOException, MalformedURLException
{
    this(new URL(urlData));
}

//  Constructor.
//  ================================================================
public DocumentWrapper(InputStream inputStream) throws IOException
{
    this.document = DOMReader.parseXML(inputStream);
}

//  Constructor.
//  ================================================================
public DocumentWrapper(String xmlText, String encoding) throws IOException
{    
    // The string is parsed as XML text, not opened as a URL; encoding chooses the byte form handed
    // to the parser.
    byte[] buffer = xmlText.getBytes(encoding);
    
    // Parse the XML.
    this.document = DOMReader.parseXML(new ByteArrayInputStream(buffer));
}

//  Constructor.
//  ================================================================
public DocumentWrapper(Document document)
{
    this.document = document;
}

//  Returns the value for a specified attribute.
//  ================================================================
public String getValue(NamedNodeMap attributeList, String attrName, String defaultValue)
{
    return documentTools.getValue(attributeList, attrName, defaultValue);
}

//  Returns the value for a specified node.
//  ================================================================
public String getValue(Node node)
{
    return documentTools.getValue(node);
}

//  Returns true/false if a specified node is an element or not.
//  ================================================================
public boolean isElement(Node node) 
{
    return (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE ||
            node.getNodeType() == Node.ELEMENT_NODE);
}

//  Returns the DOM associated with this object.
//  ================================================================
public Document getDocument()
{
    return document;
}

//  Returns the root element for the DOM associated with this object.
//  ================================================================
public Node getRoot()
{
    // Returns the document's first child node, which need not be an element.
    return document.getChildNodes().item(0);
}

//  Returns the child element with the specified index.
//  ================================================================
public Node getChild(int index)
{
    // Indexes the document's own children, not the children of the root.
    return document.getChildNodes().item(index);
}

//  Returns the child element with the specified name under the root.
//  ================================================================
public Node getChild(String name)
{
    return getChild(getRoot(), name);
}

//  Returns the child element with the specified name under the specified root.
//  ================================================================
public Node getChild(Node root, String name)
{
    // Checks every node on one level before descending, so a direct child wins over a deeper
    // match. Names match case-insensitively, and nodes whose local name is null never match.
    NodeList    nodes;
    Node        node;
    Node        child;
    int         size;
    int         i;

    nodes = root.getChildNodes();
    size  = nodes.getLength();

    // Check all children.
    for (i = 0; i < size; i++)
    {
        child = nodes.item(i);

        String nodeName = child.getLocalName();
        if (nodeName != null && nodeName.equalsIgnoreCase(name))
        {
            return child;
        }
    }

    // Recur down all children.
    for (i = 0; i < size; i++)
    {
        child = nodes.item(i);

        node = getChild(child, name);
        if (node != null)
        {
            return node;
        }
    }

    // None found.
    return null;
}

//  Returns the name of the specified node.
//  ================================================================
public String getName(Node node)
{
    return node.getLocalName();
}

//  Returns an array of nodes having a matching name.
//  ================================================================
public Node[] getNodes(Node root, String name)
{    
    // Unlike getChild, only direct children are checked and the match is case-sensitive. No match
    // yields an empty array, never null.
    ArrayList      array;
    NodeList       children;
    Node           node;
    Node[]         nodes;
    int            i;
    
    nodes = null;

    // Init.
    array    = new ArrayList();
    children = root.getChildNodes();
    
    // Get the matching nodes.
    for (i = 0; i < children.getLength(); i++)
    {
        node = children.item(i);
        if (name.equals(getName(node)))
        {
            array.add(node);
        }
    }
    
    // Copy them back to the Node array.
    nodes =  new Node[array.size()];
    array.toArray(nodes);    

    return nodes;
}

}
