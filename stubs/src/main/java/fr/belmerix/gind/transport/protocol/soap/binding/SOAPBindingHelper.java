// Stand-in for the platform's SOAP transport library: reads the SOAP 1.1 and 1.2 extensibility elements of WSDL 1.1 bindings and ports.
package fr.belmerix.gind.transport.protocol.soap.binding;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTBinding;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBindingOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPort;

import jakarta.xml.bind.JAXBElement;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Reads soap:address, soap:operation and soap:binding, kept as DOM elements (or JAXB elements) among the
 * extensibility elements.
 */
public final class SOAPBindingHelper {

	public enum Style {
		DOCUMENT, RPC
	}

	private static final Set<String> SOAP_NAMESPACES = Set.of("http://schemas.xmlsoap.org/wsdl/soap/", "http://schemas.xmlsoap.org/wsdl/soap12/");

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
			if (extension instanceof Element e && SOAP_NAMESPACES.contains(e.getNamespaceURI()) && element.equals(e.getLocalName())) {
				return e.hasAttribute(attribute) ? e.getAttribute(attribute) : null;
			}
			if (extension instanceof JAXBElement<?> j && SOAP_NAMESPACES.contains(j.getName().getNamespaceURI())
					&& element.equals(j.getName().getLocalPart())) {
				return beanProperty(j.getValue(), attribute);
			}
		}
		return null;
	}

	private static String beanProperty(Object bean, String property) {
		try {
			Object value = bean.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1)).invoke(bean);
			return value == null ? null : value.toString();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No " + property + " on " + bean, e);
		}
	}
}
