package fr.belmerix.gind.workflow.engine.prio.boundary;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Process;
import fr.belmerix.gind.workflow.engine.Scope;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The objectives the tasks of the processes optimize, and, by process, the flows found dead and the tasks that
 * will not be played: a task is skipped when every path to it goes through a dead flow.
 */
public final class ObjectiveTaskGraph {

	/** Told when tasks of a process are found skipped. */
	public interface SkippedTasksListener {
		void onTasksSkipped(String processInstanceId, String collaborationName, String knowledgeSpaceName) throws Exception;
	}

	private static volatile SkippedTasksListener listener = null;

	private static final Map<String, Process> PROCESSES = new ConcurrentHashMap<>();
	private static final Map<String, Set<Transition>> DEAD_FLOWS = new ConcurrentHashMap<>();
	private static final Map<String, Set<Node>> SKIPPED_TASKS = new ConcurrentHashMap<>();

	private ObjectiveTaskGraph() {
	}

	public static SkippedTasksListener getListener() {
		return listener;
	}

	public static void setListener(SkippedTasksListener skippedTasksListener) {
		listener = skippedTasksListener;
	}

	public static void registerProcess(Process process) {
		if (process != null) {
			PROCESSES.putIfAbsent(process.getName(), process);
		}
	}

	/**
	 * The process was modified: what is skipped is worked out again.
	 */
	public static void refreshProcess(Process process) {
		PROCESSES.put(process.getName(), process);
		Set<Node> skipped = ConcurrentHashMap.newKeySet();
		skipped.addAll(skippedTasks(process));
		SKIPPED_TASKS.put(process.getName(), skipped);
	}

	/**
	 * @return by id, the objectives the task optimizes (targets of its Optimizes edges, ids cleaned)
	 */
	public static Map<String, String> objectivesOf(GJaxbNode task) {
		Map<String, String> objectives = new LinkedHashMap<>();
		if (task != null && task.isSetBrokenEdges()) {
			GenericModelHelper.findBrokenEdgesByType(GenericModelHelper.collab("Optimizes"), task.getBrokenEdges().getBrokenEdge())
					.forEach(be -> objectives.put(Neo4JId.cleanId(be.getTargetId()), be.getTargetId()));
		}
		return objectives;
	}

	/**
	 * @return true when tasks became skipped
	 */
	public static boolean registerDeadFlows(String processInstanceId, List<Transition> deadFlows) {
		if (processInstanceId == null || deadFlows.isEmpty()) {
			return false;
		}
		DEAD_FLOWS.computeIfAbsent(processInstanceId, k -> ConcurrentHashMap.newKeySet()).addAll(deadFlows);
		Process process = PROCESSES.getOrDefault(processInstanceId, deadFlows.get(0).getIncomingNode().getProcess());
		return SKIPPED_TASKS.computeIfAbsent(processInstanceId, k -> ConcurrentHashMap.newKeySet()).addAll(skippedTasks(process));
	}

	public static void registerSkippedTasks(String processInstanceId, List<Node> tasks) {
		if (processInstanceId != null) {
			SKIPPED_TASKS.computeIfAbsent(processInstanceId, k -> ConcurrentHashMap.newKeySet()).addAll(tasks);
		}
	}

	/**
	 * @return the tasks reached from a dead flow but from no start without one
	 */
	private static Set<Node> skippedTasks(Process process) {
		Set<Transition> dead = DEAD_FLOWS.getOrDefault(process.getName(), Set.of());
		Set<Node> live = reachable(((ScopeBehaviour) process.getBehaviour()).getInitialTransitions(), dead);
		Set<Node> skipped = reachable(dead, Set.of());
		skipped.removeAll(live);
		skipped.removeIf(n -> n.getModel() == null || !GenericModelHelper.collab("Task").equals(n.getModel().getType()));
		return skipped;
	}

	/**
	 * @return the nodes reached from the transitions, scopes entered through their initial transitions and left
	 *         through their own flows, without following the excluded transitions
	 */
	private static Set<Node> reachable(Iterable<Transition> from, Set<Transition> excluded) {
		Set<Node> reached = new HashSet<>();
		Deque<Transition> toFollow = new ArrayDeque<>();
		from.forEach(toFollow::add);
		while (!toFollow.isEmpty()) {
			Transition t = toFollow.pop();
			Node n = t.getOutgoingNode();
			if (excluded.contains(t) || n == null || !reached.add(n)) {
				continue;
			}
			toFollow.addAll(n.getOutgoingTransitions());
			if (n instanceof Scope s) {
				toFollow.addAll(((ScopeBehaviour) s.getBehaviour()).getInitialTransitions());
			}
			if (n.getOutgoingTransitions().stream().allMatch(o -> o.getModel() == null) && n.getParent() != null) {
				toFollow.addAll(n.getParent().getOutgoingTransitions());
			}
		}
		return reached;
	}
}
