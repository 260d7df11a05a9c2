/*
 * Static DOM helpers for reading SRA XML. getElements and getElementIfSingleton look only at
 * direct children, matched by node name. The "Recur" methods search all descendants through
 * getElementsByTagName, take the first match in document order, and return an empty string instead
 * of null when nothing is found.
 */
package com.zalvevio.genomics.base.sra.search;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SraXmlParseTools {

	private static final String NO_VALUE = "";

	public static List<? extends Element> getElements(Element parent, String elementName) {
		NodeList nodeList = parent.getChildNodes();
		List<Element> matches = new ArrayList<Element>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// The name is compared before the type check; text or comment nodes only match for
			// names like "#text", and the instanceof check below still excludes them.
			if (!elementName.equals(node.getNodeName())) {
				continue;
			}
			if (node instanceof Element) {
				Element element = (Element) node;
				matches.add(element);
			}
		}
		return matches;
	}

	/**
	 * null covers both a missing element and duplicate elements, so callers cannot tell the two
	 * cases apart.
	 */
	public static Element getElementIfSingleton(Element parent, String elementName) {
		List<? extends Element> elements = getElements(parent, elementName);
		if (elements.size() == 1) {
			return elements.iterator().next();
		} else {
			return null;
		}
	}

	/**
	 * getTextContent joins the text of all nested descendants of the first match.
	 */
	public static String getElementValueOrBlankRecur(Element node, String elementName) {
		NodeList nodeList = node.getElementsByTagName(elementName);
		if (nodeList.getLength() == 0) {
			return NO_VALUE;
		}
		Node element = nodeList.item(0);
		return element.getTextContent();
	}

	public static String getElementAttributeValueOrBlankRecur(Element node, String elementName, String attributeName) {
		NodeList nodeList = node.getElementsByTagName(elementName);
		if (nodeList.getLength() == 0) {
			return NO_VALUE;
		}
		Node element = nodeList.item(0);
		NamedNodeMap attributes = element.getAttributes();
		Node attribute = attributes.getNamedItem(attributeName);
		// A missing attribute gives the same empty result as a missing element.
		if (attribute == null) {
			return NO_VALUE;
		}
		return attribute.getNodeValue();
	}
}
