// Stand-in for the platform's SOAP transport: the header entries of a SOAP message.
package fr.belmerix.gind.transport.protocols.soap.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The header entries of a message, by name; each value is the text of its entry.
 */
public class SOAPHeader {

	private final Map<QName, Object> headers = new LinkedHashMap<>();

	public Map<QName, Object> getHeaders() {
		return this.headers;
	}

	/**
	 * @return the header entries of the envelope (none when it has no Header)
	 */
	public static SOAPHeader fromEnvelope(Document envelope) {
		SOAPHeader header = new SOAPHeader();
		Element soapHeader = SOAPHandler.child(envelope.getDocumentElement(), "Header");
		if (soapHeader != null) {
			for (Node n = soapHeader.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element e) {
					header.getHeaders().put(new QName(e.getNamespaceURI(), e.getLocalName()), e.getTextContent().trim());
				}
			}
		}
		return header;
	}
}
