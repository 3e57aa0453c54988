// Stand-in for the platform's process monitoring service: its SOAP client.
package fr.belmerix.gind.monitoring.client;

import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

public class ProcessMonitoringClient implements ProcessMonitoringItf {

	private final SOAPSender sender = new SOAPSender(new SOAPInterceptor[] {});

	private final String endpointUrl;

	private ProcessMonitoringClient(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}

	public static ProcessMonitoringItf createClient(String endpointUrl) throws Exception {
		return new ProcessMonitoringClient(endpointUrl);
	}

	@Override
	public void updateExchange(GJaxbUpdateExchange request) throws Exception {
		this.sender.invoke(request, this.endpointUrl, NAMESPACE + "/updateExchange", null);
	}
}
