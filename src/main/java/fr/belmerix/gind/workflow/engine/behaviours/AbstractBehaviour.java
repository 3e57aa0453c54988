package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.controller.DefaultTransitionController;
import fr.belmerix.gind.workflow.engine.controller.TransitionController;

/**
 * What a node does when an execution reaches it, and which transitions follow.
 */
public abstract class AbstractBehaviour {

	public enum Status {
		INACTIVE, STARTED, ENDED
	}

	protected Node node = null;

	private TransitionController transitionController = new DefaultTransitionController();

	public Node getNode() {
		return this.node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public TransitionController getTransitionController() {
		return this.transitionController;
	}

	public void setTransitionController(TransitionController transitionController) {
		this.transitionController = transitionController;
	}

	/**
	 * Runs the node for the execution: started, then ended. A behaviour may choose the transitions that follow
	 * itself (Execution.next).
	 */
	public void execute(Execution execution) throws Exception {
		execution.setStatusActivity(this, Status.STARTED);
		this.executeOnStarted(execution);
		this.executeOnEnded(execution);
		execution.setStatusActivity(this, Status.ENDED);
	}

	protected void executeOnStarted(Execution execution) throws Exception {
	}

	protected void executeOnEnded(Execution execution) throws Exception {
	}
}
