package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;

/**
 * What following a transition does.
 */
public abstract class TransitionBehaviour {

	/**
	 * @return the node the execution goes to, or null when the transition ends its branch
	 */
	public abstract Node follow(Execution execution, Transition transition) throws Exception;
}
