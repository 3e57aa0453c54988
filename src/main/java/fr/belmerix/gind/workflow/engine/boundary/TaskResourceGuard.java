package fr.belmerix.gind.workflow.engine.boundary;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;

/**
 * Takes the resources a task needs before it runs and gives them back at its end.
 */
public interface TaskResourceGuard {

	/**
	 * Waits until the resources can be taken, and takes them.
	 *
	 * @return what was taken, handed back to release
	 */
	Object acquire(Execution execution, Node taskNode) throws Exception;

	/**
	 * @param done true when the task succeeded
	 */
	void release(Execution execution, Node taskNode, Object reservation, boolean done);
}
