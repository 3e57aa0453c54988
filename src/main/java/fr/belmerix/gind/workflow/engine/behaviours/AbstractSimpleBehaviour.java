package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.boundary.BoundaryExceptionHandler;
import fr.belmerix.gind.workflow.engine.boundary.TaskResourceGuard;
import fr.belmerix.gind.workflow.engine.boundary.TaskSkipHandler;

import java.util.List;

/**
 * A task. Around its work (onExecute): it may be skipped; exception flows may replace it before it runs or
 * interrupt it; the resources it needs are taken before and given back after.
 */
public abstract class AbstractSimpleBehaviour extends AbstractBehaviour {

	private static BoundaryExceptionHandler boundaryExceptionHandler = null;
	private static TaskSkipHandler taskSkipHandler = null;
	private static TaskResourceGuard taskResourceGuard = null;

	public static boolean hasBoundaryExceptionHandler() {
		return boundaryExceptionHandler != null;
	}

	public static void setBoundaryExceptionHandler(BoundaryExceptionHandler handler) {
		boundaryExceptionHandler = handler;
	}

	public static void setTaskSkipHandler(TaskSkipHandler handler) {
		taskSkipHandler = handler;
	}

	public static void setTaskResourceGuard(TaskResourceGuard guard) {
		taskResourceGuard = guard;
	}

	/**
	 * The work to be done.
	 */
	public abstract void onExecute(Execution execution) throws Exception;

	@Override
	protected void executeOnStarted(Execution execution) throws Exception {
		Node task = this.getNode();
		if (taskSkipHandler != null && taskSkipHandler.skip(execution, task)) {
			return;
		}
		try {
			List<Transition> fired = boundaryExceptionHandler == null ? null : boundaryExceptionHandler.handle(execution, task);
			if (fired != null && !fired.isEmpty()) {
				this.divert(execution, fired);
				return;
			}
			Object reservation = taskResourceGuard == null ? null : taskResourceGuard.acquire(execution, task);
			boolean done = false;
			try {
				this.onExecute(execution);
				done = taskSkipHandler == null || !taskSkipHandler.abandonedWhileRunning(execution, task);
			} finally {
				if (taskResourceGuard != null) {
					taskResourceGuard.release(execution, task, reservation, done);
				}
			}
			List<Transition> interrupting = boundaryExceptionHandler == null ? null : boundaryExceptionHandler.consumeInterrupt(execution, task);
			if (interrupting != null && !interrupting.isEmpty()) {
				this.divert(execution, interrupting);
			}
		} finally {
			if (boundaryExceptionHandler != null) {
				boundaryExceptionHandler.taskFinished(execution, task);
			}
		}
	}

	/**
	 * The task is replaced by the recovery paths: its nominal flows are dead, the execution follows the exception
	 * flows.
	 */
	private void divert(Execution execution, List<Transition> exceptionFlows) {
		this.getTransitionController().killOutgoingSequenceFlows(execution, this.getNode());
		execution.next(exceptionFlows.toArray(new Transition[0]));
	}
}
