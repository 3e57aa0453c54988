// Stand-in for the platform's SOAP transport: reading and building SOAP 1.1 envelopes and faults.
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SOAPHandler {

	public static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * @return a document holding a copy of the first element of the envelope's Body, or null when the Body is empty
	 */
	public static Document extractPayload(Document envelope) {
		Element first = firstElement(child(envelope.getDocumentElement(), "Body"));
		return first == null ? null : DOMUtil.getInstance().createDocumentFromElement(first);
	}

	public static boolean isSoapFault(Document envelope) {
		Element first = firstElement(child(envelope.getDocumentElement(), "Body"));
		return first != null && SOAP_ENVELOPE_NS.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName());
	}

	/**
	 * @return a Fault (faultcode Server) whose detail holds the given document's root
	 */
	public static Document createSoapFault(Document detail) {
		Document doc = DOMUtil.getInstance().newDocument();
		Element fault = doc.createElementNS(SOAP_ENVELOPE_NS, "soap:Fault");
		doc.appendChild(fault);
		fault.appendChild(doc.createElementNS(null, "faultcode")).setTextContent("soap:Server");
		fault.appendChild(doc.createElementNS(null, "faultstring")).setTextContent(detail.getDocumentElement().getTextContent().trim());
		fault.appendChild(doc.createElementNS(null, "detail")).appendChild(doc.importNode(detail.getDocumentElement(), true));
		return doc;
	}

	static Element child(Element parent, String soapLocalName) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e && SOAP_ENVELOPE_NS.equals(e.getNamespaceURI()) && soapLocalName.equals(e.getLocalName())) {
				return e;
			}
		}
		return null;
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e) {
				return e;
			}
		}
		return null;
	}
}
