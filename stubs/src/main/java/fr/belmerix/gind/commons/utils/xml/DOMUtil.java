// Stand-in for the platform's commons library: namespace-aware DOM parsing, copying and searching.
package fr.belmerix.gind.commons.utils.xml;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers. Documents are built namespace-aware, as the JAXB Binder needs.
 */
public class DOMUtil {

	private static DOMUtil INSTANCE = null;

	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	private DOMUtil() {
		this.factory.setNamespaceAware(true);
	}

	public static synchronized DOMUtil getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DOMUtil();
		}
		return INSTANCE;
	}

	/**
	 * @return the parsed document, whose document URI is the file's
	 */
	public Document parse(File file) throws SAXException, IOException {
		return this.newDocumentBuilder().parse(file);
	}

	public Document parse(InputStream in) throws SAXException, IOException {
		return this.newDocumentBuilder().parse(in);
	}

	public Document newDocument() {
		return this.newDocumentBuilder().newDocument();
	}

	/**
	 * @return a new document whose root is a deep copy of the element; the element is left unchanged
	 */
	public Document createDocumentFromElement(Element element) {
		Document doc = this.newDocument();
		doc.appendChild(doc.importNode(element, true));
		return doc;
	}

	/**
	 * @return the child elements, in document order
	 */
	public List<Element> getElements(Element parent) {
		List<Element> res = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e) {
				res.add(e);
			}
		}
		return res;
	}

	/**
	 * @return the descendant elements of that namespace (none and "" are the same) and local name, in document order
	 */
	public List<Element> findElementsByNs(Element parent, QName name) {
		List<Element> res = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagNameNS("*", name.getLocalPart());
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String ns = e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
			if (ns.equals(name.getNamespaceURI())) {
				res.add(e);
			}
		}
		return res;
	}

	/**
	 * @param deep false for the direct children only, true for all descendants
	 * @return the elements of that local name, whatever their namespace, in document order
	 */
	public List<Element> findElementsByNameWithoutNS(Element parent, String name, boolean deep) {
		List<Element> res = new ArrayList<>();
		for (Element e : this.getElements(parent)) {
			String localName = e.getLocalName() != null ? e.getLocalName() : e.getNodeName().substring(e.getNodeName().indexOf(':') + 1);
			if (localName.equals(name)) {
				res.add(e);
			}
			if (deep) {
				res.addAll(this.findElementsByNameWithoutNS(e, name, true));
			}
		}
		return res;
	}

	/**
	 * Removes every child node of the element (elements, text and others); the element itself stays.
	 */
	public void clean(Element element, boolean all) {
		while (element.getFirstChild() != null) {
			element.removeChild(element.getFirstChild());
		}
	}

	private synchronized DocumentBuilder newDocumentBuilder() {
		try {
			return this.factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new UncheckedException(e);
		}
	}
}
