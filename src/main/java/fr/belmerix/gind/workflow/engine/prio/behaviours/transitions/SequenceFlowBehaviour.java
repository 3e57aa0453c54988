package fr.belmerix.gind.workflow.engine.prio.behaviours.transitions;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.TransitionBehaviour;

/**
 * The behaviour of the flows of PRIO processes: the execution goes to the flow's target.
 */
public class SequenceFlowBehaviour extends TransitionBehaviour {

	@Override
	public Node follow(Execution execution, Transition transition) {
		return transition.getOutgoingNode();
	}
}
