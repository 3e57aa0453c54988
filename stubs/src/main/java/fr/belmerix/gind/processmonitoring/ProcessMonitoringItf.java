// Stand-in for the platform's process monitoring service: its port type.
package fr.belmerix.gind.processmonitoring;

import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;

/**
 * Keeps the exchanges of the process instances.
 */
public interface ProcessMonitoringItf {

	String NAMESPACE = "http://www.gind.belmerix.fr/processmonitoring";

	/**
	 * Creates or replaces the exchange of that id.
	 */
	void updateExchange(GJaxbUpdateExchange request) throws Exception;
}
