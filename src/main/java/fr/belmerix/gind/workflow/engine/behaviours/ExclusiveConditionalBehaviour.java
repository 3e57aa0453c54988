package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Transition;

/**
 * An exclusive gateway: the execution follows one outgoing transition only.
 */
public class ExclusiveConditionalBehaviour extends AbstractBehaviour {

	/**
	 * Follows the first valid outgoing transition.
	 */
	@Override
	protected void executeOnStarted(Execution execution) throws Exception {
		Transition[] valid = this.getTransitionController().getValidOutgoingTransitions(execution, this.getNode());
		execution.next(valid.length > 0 ? valid[0] : null);
	}
}
