/*
 * Holds a running process at a breakpoint node until release is called for that node's task id, or
 * until the top-level execution ends, crashes or is stopped. Simulation requests pass straight
 * through. The static map shares release counters across all instances and threads. Each waiting
 * execute compares the counter with the value it saw on arrival.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.logger.WFLogger;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.AbstractSkill;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * "Breakpoint" operation: waits in a to-do list until someone finishes the task
 */
public class BreakpointSkill extends AbstractSkill {
	private static Logger LOG = LoggerFactory.getLogger(BreakpointSkill.class.getName());

	public static final String OPERATION = "Breakpoint";

	private static final long POLLING_INTERVAL_MS = 1000;

	/**
	 * One release counter per task key. It only grows, so each waiter detects a release by
	 * comparing the counter with its own snapshot.
	 */
	private static final Map<String, AtomicLong> released = new ConcurrentHashMap<>();

	/**
	 * Lets the processes waiting at the task with taskId pass through it; anything
	 * from "_c__" on in the id is ignored
	 */
	public static void release(String taskId) {
		if (taskId != null) {
			released.computeIfAbsent(key(taskId), k -> new AtomicLong()).incrementAndGet();
		}
	}

	private static String key(String taskId) {
		// Only a marker after the first character is cut: "task1_c__x" becomes "task1", while an
		// id starting with "_c__" is kept whole.
		int collaboration = taskId.indexOf("_c__");
		return collaboration > 0 ? taskId.substring(0, collaboration) : taskId;
	}

	@Override
	public void execute() throws Exception {
		Execution execution = getExecution();
		GJaxbNode model = getNode().getModel();
		if (model == null) {
			return;
		}
		String name = GenericModelHelper.getName(model);
		if (ScopeBehaviour.getRequest(execution).getExecutionType() == GJaxbExecType.SIMULATION) {
			WFLogger.log(LOG, Level.DEBUG, execution, name + ": simulation, the breakpoint does not stop", null);
			return;
		}
		// The snapshot taken here means releases made before this execution arrived do not let it
		// through. Only a later increment counts.
		AtomicLong releases = released.computeIfAbsent(key(model.getId()), k -> new AtomicLong());
		long waitingSince = releases.get();
		WFLogger.log(LOG, Level.INFO, execution, name + ": breakpoint, waiting for Done in a to-do list", null);
		while (true) {
			// The top parent is re-read on each pass, so ending the whole process frees a thread
			// blocked here.
			Execution top = execution.getTopParent();
			if (top.getStatus() == Execution.Status.ENDED || top.getStatus() == Execution.Status.CRASHED
					|| top.getStatus() == Execution.Status.STOPPED) {
				break;
			}
			if (releases.get() > waitingSince) {
				WFLogger.log(LOG, Level.INFO, execution, name + ": marked done in a to-do list, the process goes on",
						null);
				return;
			}
			// Polls once per second, so a release is noticed within about a second.
			Thread.sleep(POLLING_INTERVAL_MS);
		}
		WFLogger.log(LOG, Level.INFO, execution, name + ": the process is over, the breakpoint stops", null);
	}
}
