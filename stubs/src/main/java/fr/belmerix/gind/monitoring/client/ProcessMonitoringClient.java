// Stand-in for the platform's process monitoring service: its SOAP client.
package fr.belmerix.gind.monitoring.client;

import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;
import fr.belmerix.gind.transport.protocols.soap.handler.AbstractSOAPClient;

public class ProcessMonitoringClient extends AbstractSOAPClient implements ProcessMonitoringItf {

	private ProcessMonitoringClient(String endpointUrl) {
		super(NAMESPACE, endpointUrl);
	}

	public static ProcessMonitoringItf createClient(String endpointUrl) throws Exception {
		return new ProcessMonitoringClient(endpointUrl);
	}

	@Override
	public void updateExchange(GJaxbUpdateExchange request) throws Exception {
		this.invoke("updateExchange", request, null);
	}
}
