package fr.belmerix.gind.workflow.engine.boundary;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;

import java.util.List;

/**
 * Exception flows of tasks: rules that replace a task by a recovery path.
 */
public interface BoundaryExceptionHandler {

	/**
	 * Called when the task is about to execute.
	 *
	 * @return the fired exception flows, which replace the task, or null
	 */
	List<Transition> handle(Execution execution, Node taskNode) throws Exception;

	/**
	 * @return the exception flows fired while the task ran (the task is interrupted), or null
	 */
	List<Transition> consumeInterrupt(Execution execution, Node taskNode);

	/**
	 * Called at the end of every task.
	 */
	void taskFinished(Execution execution, Node taskNode);
}
