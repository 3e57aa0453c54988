// Stand-in for the platform's commons library: indented text of XML nodes.
package fr.belmerix.gind.commons.utils.xml;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Prints XML nodes.
 */
public final class XMLPrettyPrinter {

	private XMLPrettyPrinter() {
	}

	/**
	 * @return the indented XML of the document or element, with its namespace declarations and no XML declaration;
	 *         the whitespace-only text of the node is replaced by the indentation
	 */
	public static String print(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter out = new StringWriter();
			Node copy = node.cloneNode(true);
			removeBlankText(copy);
			transformer.transform(new DOMSource(copy), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new UncheckedException(e);
		}
	}

	private static void removeBlankText(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank()) {
				node.removeChild(child);
			} else {
				removeBlankText(child);
			}
			child = next;
		}
	}
}
