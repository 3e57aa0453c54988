package fr.belmerix.gind.workflow.engine.boundary;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;

/**
 * Event flows of scopes: rules that launch a recovery branch beside the nominal one.
 */
public interface EventFlowHandler {

	/**
	 * Called when a scope (the process included) starts.
	 */
	void handle(Execution execution, Node scopeNode) throws Exception;

	/**
	 * Called when a scope ends, with the execution given to handle.
	 */
	void scopeFinished(Execution execution, Node scopeNode);

	/**
	 * Called when the nominal path reaches the process end: waits for the recovery branches still running.
	 */
	void awaitPendingCorrectives(Execution execution) throws Exception;
}
