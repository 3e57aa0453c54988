package fr.belmerix.gind.workflow.engine.services.deployer;

import fr.belmerix.gind.marshaller.AbstractManager;

import java.io.File;

import javax.xml.namespace.QName;

/**
 * Deploys the resources of one kind of process model (by file extension).
 */
public abstract class AbstractDeployer {

	/**
	 * @return the extension of the process files this deployer deploys
	 */
	public abstract String getExtension();

	/**
	 * Checks a process file found in a deployed folder and prepares it (service, WSDL...).
	 */
	public abstract Resource validResource(File processResource, File mainDirectory) throws Exception;

	/**
	 * @return the variable the reply of the service is read from
	 */
	public abstract String findOutputVariable(Resource rsc, AbstractManager<?> manager, QName serviceQName);
}
