package fr.belmerix.gind.workflow.engine.boundary;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;

/**
 * Told of each pass of a scope's body.
 */
public interface ScopeIterationListener {

	/**
	 * @param iteration the pass, from 1
	 */
	void iterationStarted(Execution execution, Node scope, int iteration, int iterations);

	void iterationEnded(Execution execution, Node scope, int iteration, int iterations);
}
