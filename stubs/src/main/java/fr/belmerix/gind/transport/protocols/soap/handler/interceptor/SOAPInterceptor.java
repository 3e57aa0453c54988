// Stand-in for the platform's SOAP transport: what is told of each message a SOAPSender exchanges.
package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;

import java.util.Map;

/**
 * Told of each request sent, response received and fault received, with the envelope as text.
 */
public interface SOAPInterceptor {

	void handleRequest(String envelope, Map<String, Object> context, SOAPHeader header) throws Exception;

	void handleResponse(String envelope, Map<String, Object> context, SOAPHeader header) throws Exception;

	void handleFault(String envelope, Map<String, Object> context, SOAPHeader header) throws Exception;
}
