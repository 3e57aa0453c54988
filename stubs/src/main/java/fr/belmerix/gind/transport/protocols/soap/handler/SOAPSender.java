// Stand-in for the platform's SOAP transport: sends SOAP 1.1 requests over HTTP with the JDK's client.
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Posts SOAP envelopes and returns the envelope of the reply. No time-out: a reply may come when a person has
 * finished a task. The interceptors are told of the request, then of the response or the fault.
 */
public class SOAPSender {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private final SOAPInterceptor[] interceptors;

	public SOAPSender(SOAPInterceptor[] interceptors) {
		this.interceptors = interceptors;
	}

	public Document sendSoapRequest(Document payload, String endpointUrl, String soapAction) throws Exception {
		return this.sendSoapRequest(payload, endpointUrl, soapAction, new HashMap<>(), null);
	}

	/**
	 * @return the reply envelope, a Fault one included
	 */
	public Document sendSoapRequest(Document payload, String endpointUrl, String soapAction, Map<String, Object> monitoringContext, SOAPHeader header)
			throws Exception {
		String request = XMLPrettyPrinter.print(createSOAPMessageRequest(payload, header));
		for (SOAPInterceptor i : this.interceptors) {
			i.handleRequest(request, monitoringContext, header);
		}
		HttpRequest post = HttpRequest.newBuilder(URI.create(endpointUrl)).header("Content-Type", "text/xml; charset=utf-8")
				.header("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"").POST(HttpRequest.BodyPublishers.ofString(request)).build();
		HttpResponse<byte[]> reply = HTTP.send(post, HttpResponse.BodyHandlers.ofByteArray());
		if (reply.statusCode() != 200 && reply.statusCode() != 500) {
			throw new Exception("SOAP call to " + endpointUrl + " answered HTTP " + reply.statusCode() + ": " + new String(reply.body(), StandardCharsets.UTF_8));
		}
		Document envelope = DOMUtil.getInstance().parse(new ByteArrayInputStream(reply.body()));
		String response = XMLPrettyPrinter.print(envelope);
		for (SOAPInterceptor i : this.interceptors) {
			if (SOAPHandler.isSoapFault(envelope)) {
				i.handleFault(response, monitoringContext, header);
			} else {
				i.handleResponse(response, monitoringContext, header);
			}
		}
		return envelope;
	}

	/**
	 * @return an envelope whose Header holds the header entries (as text) and whose Body holds the payload
	 */
	public static Document createSOAPMessageRequest(Document payload, SOAPHeader header) {
		Document doc = DOMUtil.getInstance().newDocument();
		Element envelope = doc.createElementNS(SOAPHandler.SOAP_ENVELOPE_NS, "soap:Envelope");
		doc.appendChild(envelope);
		if (header != null && !header.getHeaders().isEmpty()) {
			Element soapHeader = (Element) envelope.appendChild(doc.createElementNS(SOAPHandler.SOAP_ENVELOPE_NS, "soap:Header"));
			for (Map.Entry<QName, Object> e : header.getHeaders().entrySet()) {
				soapHeader.appendChild(doc.createElementNS(e.getKey().getNamespaceURI(), e.getKey().getLocalPart())).setTextContent(String.valueOf(e.getValue()));
			}
		}
		Element body = (Element) envelope.appendChild(doc.createElementNS(SOAPHandler.SOAP_ENVELOPE_NS, "soap:Body"));
		if (payload != null) {
			body.appendChild(doc.importNode(payload.getDocumentElement(), true));
		}
		return doc;
	}
}
