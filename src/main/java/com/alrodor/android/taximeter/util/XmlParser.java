/*
 * Parses an XML string into a DOM document once, in the constructor, and then answers lookups by
 * tag name. It can return the nth element, an attribute of it, or how many elements there are. If
 * parsing fails the document is null, so getNode and countElements need a successful parse.
 * Missing elements or attributes come back as null.
 */
package com.alrodor.android.taximeter.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {

    private Document document;

    public XmlParser(String xmlString) {
        document = parseDocument(xmlString);
    }

    // Returns null when the string cannot be parsed
    private Document parseDocument(String xmlString) {
        // Stays null if any of the three caught exceptions happens, because each is swallowed and
        // never rethrown.
        Document doc = null;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            InputSource stream = new InputSource();
            stream.setCharacterStream(new StringReader(xmlString));
            doc = db.parse(stream);
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        } catch (IOException e) {
        }
        return doc;
    }

    public int countChildren(Node node) {
        NodeList childNodes = node.getChildNodes();
        // Counts every child node, including text and whitespace nodes, not just elements.
        return childNodes.getLength();
    }

    public Node getNode(String tagName, int index) {
        Node n = null;

        // Searches the whole document for descendants with this tag, in document order.
        NodeList nl = document.getElementsByTagName(tagName);
        // With two matches, index 2 gives null instead of an exception.
        if (nl != null && nl.getLength() > index) {
            n = nl.item(index);
        }
        return n;
    }

    public String getAttributeAt(int index, String tagName, String attributeName) {
        Node node = getNode(tagName, index);
        // A missing element gives a null node, and getAttributeValue turns that into null.
        String att = getAttributeValue(node, attributeName);
        return att;
    }

    public String getAttribute(String tagName, String attributeName) {
        return getAttributeAt(0, tagName, attributeName);
    }

    public String getAttributeValue(Node node, String attributeName) {
        String val = null;
        // A null node, a node with no attributes, or a missing attribute all give null.
        if (node != null && node.hasAttributes()) {
            Node attr = node.getAttributes().getNamedItem(attributeName);
            if (attr != null) {
                val = attr.getTextContent();
            }
        }
        return val;
    }

    public int countElements(String tagName) {
        // Counts every element with this tag anywhere in the document, at any depth.
        NodeList elements = document.getElementsByTagName(tagName);
        return elements.getLength();
    }

}
