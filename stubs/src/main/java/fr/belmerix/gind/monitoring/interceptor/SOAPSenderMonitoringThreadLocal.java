// Stand-in for the platform's process monitoring: the SOAP sender of each thread, monitored when there is a monitoring service.
package fr.belmerix.gind.monitoring.interceptor;

import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

public class SOAPSenderMonitoringThreadLocal extends ThreadLocal<SOAPSender> {

	private final ProcessMonitoringItf processMonitoringClient;

	/**
	 * @param processMonitoringClient the monitoring service, or null for senders without monitoring
	 */
	public SOAPSenderMonitoringThreadLocal(ProcessMonitoringItf processMonitoringClient) {
		this.processMonitoringClient = processMonitoringClient;
	}

	@Override
	protected SOAPSender initialValue() {
		return new SOAPSender(this.processMonitoringClient == null ? new SOAPInterceptor[] {}
				: new SOAPInterceptor[] { new SOAPMonitoringInterceptor(this.processMonitoringClient) });
	}

	public ProcessMonitoringItf getProcessMonitoringClient() {
		return this.processMonitoringClient;
	}
}
