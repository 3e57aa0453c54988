package fr.belmerix.gind.workflow.engine.services.deployer;

import fr.belmerix.gind.eventtype.GJaxbProcessInformations;
import fr.belmerix.gind.process.GJaxbDeployResult;

public class ProcessInformationEventConvertor {

	/**
	 * @return what a deployment event tells of the deployed process
	 */
	public static GJaxbProcessInformations createProcessInformations(GJaxbDeployResult result) {
		GJaxbProcessInformations informations = new GJaxbProcessInformations();
		informations.setServiceQName(result.getServiceQName());
		informations.setEndpointName(result.getEndpointName());
		informations.setEndpointAddress(result.getEndpointAddress());
		return informations;
	}
}
