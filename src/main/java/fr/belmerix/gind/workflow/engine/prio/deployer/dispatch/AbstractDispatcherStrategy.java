/*
 * Keeps, for each deploy result key, a synchronized map to its list of deployed targets and
 * another to the target last handed out; subclasses implement next to choose from that list.
 */
package fr.belmerix.gind.workflow.engine.prio.deployer.dispatch;

import fr.belmerix.gind.process.GJaxbDeployResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDispatcherStrategy {

	/**
	 * The getter returns this live map, so callers fill the target lists directly.
	 */
	private Map<GJaxbDeployResult, List<GJaxbDeployResult>> deployProcessesAdresses = Collections
			.synchronizedMap(new HashMap<>());

	protected Map<GJaxbDeployResult, GJaxbDeployResult> currentProcessesAdress = Collections
			.synchronizedMap(new HashMap<>());

	public Map<GJaxbDeployResult, List<GJaxbDeployResult>> getDeployProcessesAdresses() {
		return deployProcessesAdresses;
	}

	public abstract GJaxbDeployResult next(GJaxbDeployResult key);

}
