// Stand-in for the platform's SOAP transport: the base of the clients of a service at an address.
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import org.w3c.dom.Document;

/**
 * Calls the operations of a service at an address, each with the SOAPAction {namespace}/{operation}.
 */
public abstract class AbstractSOAPClient {

	private final SOAPSender sender = new SOAPSender(new SOAPInterceptor[] {});

	private final String namespace;

	private final String endpointUrl;

	protected AbstractSOAPClient(String namespace, String endpointUrl) {
		this.namespace = namespace;
		this.endpointUrl = endpointUrl;
	}

	/**
	 * Sends a model object and reads the payload of the reply as the given class (none when null).
	 *
	 * @throws Exception with the fault string when the reply is a Fault
	 */
	protected <T extends AbstractJaxbObject> T invoke(String operation, Object request, Class<T> responseClass) throws Exception {
		Document envelope = this.sender.sendSoapRequest(XMLJAXBContext.getInstance().marshallAnyElement(request), this.endpointUrl,
				this.namespace + "/" + operation);
		Document payload = SOAPHandler.extractPayload(envelope);
		if (SOAPHandler.isSoapFault(envelope)) {
			throw new Exception(payload.getDocumentElement().getTextContent().trim());
		}
		return responseClass == null || payload == null ? null : XMLJAXBContext.getInstance().unmarshallDocument(payload, responseClass);
	}

	protected String getEndpointUrl() {
		return this.endpointUrl;
	}
}
