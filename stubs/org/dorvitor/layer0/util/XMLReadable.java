// Stand-in for the kernel host's XML reader: XPath look-ups on a node.
package org.dorvitor.layer0.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class XMLReadable {
    private Node mNode;
    private XPath mXPath = XPathFactory.newInstance().newXPath();

    public XMLReadable(Node aNode) {
        mNode = aNode;
    }

    public String getTrimText(String aXPath) throws Exception {
        return mXPath.evaluate(aXPath, mNode).trim();
    }

    public Node getFirstNode(String aXPath) throws Exception {
        return (Node) mXPath.evaluate(aXPath, mNode, XPathConstants.NODE);
    }
}
