/*
 * Hands out the deployed targets for a key in round-robin order, remembering the last one in the
 * inherited map.
 */
package fr.belmerix.gind.workflow.engine.prio.deployer.dispatch;

import fr.belmerix.gind.process.GJaxbDeployResult;

public class SimpleSequenceDispatcherStrategy extends AbstractDispatcherStrategy {

	@Override
	public GJaxbDeployResult next(GJaxbDeployResult key) {
		// The key must map to a non-empty list, or the list access throws.
		if (currentProcessesAdress.get(key) == null) {
			currentProcessesAdress.put(key, getDeployProcessesAdresses().get(key).get(0));
		} else {
			// Compares by identity; with [A, B, C], calls return A, B, C, then A again.
			if (currentProcessesAdress.get(key) == getDeployProcessesAdresses().get(key)
					.get(getDeployProcessesAdresses().get(key).size() - 1)) {
				currentProcessesAdress.put(key, getDeployProcessesAdresses().get(key).get(0));
			} else {
				currentProcessesAdress.put(key,
						getDeployProcessesAdresses().get(key).get(getDeployProcessesAdresses().get(key).indexOf(currentProcessesAdress.get(key)) + 1));
			}
		}
		return currentProcessesAdress.get(key);
	}
}
