package fr.belmerix.gind.workflow.engine.services.deployer;

import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentService;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentServiceResponse;
import fr.belmerix.gind.process.SubscribeOnDeploymentServiceFault;
import fr.belmerix.gind.workflow.engine.Engine;

/**
 * Tells the subscribers of the deployment service of each deployment, undeployment and update.
 */
public abstract class AbstractNotifierDeployer {

	protected Engine engine = null;

	public void setEngine(Engine engine) {
		this.engine = engine;
	}

	public abstract void notifyOnDeploy(GJaxbDeployResult res, String collaborationName, String knowledgeSpaceName) throws Exception;

	public abstract void notifyOnUnDeploy(GJaxbDeployResult res, String collaborationName, String knowledgeSpaceName) throws Exception;

	public abstract void notifyOnUpdate(GJaxbDeployResult res, String collaborationName, String knowledgeSpaceName) throws Exception;

	public abstract GJaxbSubscribeOnDeploymentServiceResponse subscribeOnDeploymentService(GJaxbSubscribeOnDeploymentService parameters,
			String collaborationName, String knowledgeSpaceName) throws SubscribeOnDeploymentServiceFault;
}
