// Stand-in for the platform's SOAP transport library: reads the SOAP 1.1 extensibility elements of WSDL 1.1 bindings and ports.
package fr.belmerix.gind.transport.protocol.soap.binding;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTBinding;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBindingOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPort;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads soap:address, soap:operation and soap:binding, kept as DOM elements among the extensibility elements.
 */
public final class SOAPBindingHelper {

	public enum Style {
		DOCUMENT, RPC
	}

	private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";

	private SOAPBindingHelper() {
	}

	/**
	 * @return the location of the port's soap:address, or null
	 */
	public static String getSOAPAddress(GJaxbTPort port) {
		return attribute(port.getAny(), "address", "location");
	}

	/**
	 * @return the soapAction of the operation's soap:operation, or ""
	 */
	public static String getSOAPAction(GJaxbTBindingOperation operation) {
		String action = attribute(operation.getAny(), "operation", "soapAction");
		return action == null ? "" : action;
	}

	/**
	 * @return the style of the binding's soap:binding, DOCUMENT when none is given
	 */
	public static Style getBindingStyle(GJaxbTBinding binding) {
		String style = attribute(binding.getAny(), "binding", "style");
		return style == null || style.isEmpty() ? Style.DOCUMENT : Style.valueOf(style.toUpperCase());
	}

	/**
	 * @return the attribute of the first SOAP extensibility element of that name, or null
	 */
	private static String attribute(List<Object> extensions, String element, String attribute) {
		for (Object extension : extensions) {
			if (extension instanceof Element e && SOAP_NAMESPACE.equals(e.getNamespaceURI()) && element.equals(e.getLocalName())) {
				return e.hasAttribute(attribute) ? e.getAttribute(attribute) : null;
			}
		}
		return null;
	}
}
