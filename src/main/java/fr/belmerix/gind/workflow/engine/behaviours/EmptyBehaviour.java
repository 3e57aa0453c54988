package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;

/**
 * Does nothing: events and gateways, whose forks and joins come from their transitions.
 */
public class EmptyBehaviour extends AbstractSimpleBehaviour {

	@Override
	public void onExecute(Execution execution) {
	}
}
