package fr.belmerix.gind.workflow.engine.controller;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;

/**
 * Follows every outgoing transition, and lets no join wait.
 */
public class DefaultTransitionController implements TransitionController {

	@Override
	public Transition[] seletNextValidOutgoingTransitions(Execution execution, Node currentNode) {
		return this.getValidOutgoingTransitions(execution, currentNode);
	}

	@Override
	public Transition[] findOtherRemainingValidIncomingTransitions(Execution execution, Node currentNode) {
		return new Transition[0];
	}

	@Override
	public Transition[] getValidOutgoingTransitions(Execution execution, Node currentNode) {
		return currentNode.getOutgoingTransitions().toArray(new Transition[0]);
	}
}
