package fr.belmerix.gind.workflow.engine.boundary;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;

/**
 * Decides whether a task is played.
 */
public interface TaskSkipHandler {

	/**
	 * Called before a task runs, on the execution's own thread (it may wait).
	 *
	 * @return true when the task is not played and the flow goes on
	 */
	boolean skip(Execution execution, Node taskNode) throws Exception;

	/**
	 * Called after a task ran.
	 *
	 * @return true when the task was abandoned while it ran
	 */
	boolean abandonedWhileRunning(Execution execution, Node taskNode);
}
