// Stand-in for the platform's deployment service client: the fault of a subscription to deployments.
package fr.belmerix.gind.process;

/**
 * Thrown when a consumer cannot be subscribed to the deployments.
 */
public class SubscribeOnDeploymentServiceFault extends Exception {

	private static final long serialVersionUID = 1L;

	public SubscribeOnDeploymentServiceFault(String message, GJaxbSubscribeOnDeploymentServiceFault faultInfo, Throwable cause) {
		super(message, cause);
	}
}
