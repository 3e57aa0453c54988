package fr.belmerix.gind.workflow.engine.controller;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;

/**
 * Chooses the transitions an execution follows, and those a join waits for.
 */
public interface TransitionController {

	/**
	 * @return the transitions to follow once the node is done; none ends the branch
	 */
	Transition[] seletNextValidOutgoingTransitions(Execution execution, Node currentNode) throws Exception;

	/**
	 * @return the incoming transitions of the node that other live branches are still to arrive through
	 */
	Transition[] findOtherRemainingValidIncomingTransitions(Execution execution, Node currentNode) throws Exception;

	Transition[] getValidOutgoingTransitions(Execution execution, Node currentNode) throws Exception;

	/**
	 * Marks the outgoing flows of a task replaced by a recovery path as dead.
	 */
	default void killOutgoingSequenceFlows(Execution execution, Node currentNode) {
	}
}
