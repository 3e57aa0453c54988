package fr.belmerix.gind.workflow.engine.prio.boundary;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.ll.interpretor.LLInterpretor;
import fr.belmerix.gind.ll.interpretor.LLInterpretorContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.boundary.EventFlowHandler;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prio's {@link EventFlowHandler}: asynchronous fire-and-forget recovery branches, tied to the
 * scope's execution rather than to a join — a rule firing launches its recovery on a NEW
 * Execution running ALONE on that recovery node ({@link Execution#startsAloneOn(Node)}), and the
 * process travels on.
 *
 * Launched recovery executions carry {@code monitoringTopExecutionName} so the monitoring folds
 * their progress/status into the process instance's view. The top process instance can also
 * wait for every pending recovery branch at the end of the nominal path
 * ({@link #awaitPendingCorrectives(Execution)}).
 */
public class PrioEventFlowHandler implements EventFlowHandler {

	private static final Logger LOG = LoggerFactory.getLogger(PrioEventFlowHandler.class);

	private static final QName EVENT_FLOW = new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Event_Flow");

	private static final long DEFAULT_POLLING_INTERVAL_MS = 1000L;
	private static final long MIN_POLLING_INTERVAL_MS = 1000L;

	private final ScheduledExecutorService poller = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "event-flow-poller-" + POLLER_THREAD_SEQ.incrementAndGet());
		t.setDaemon(true);
		return t;
	});
	private static final AtomicInteger POLLER_THREAD_SEQ = new AtomicInteger();

	private final Executor branchLauncher = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "event-flow-branch-" + BRANCH_THREAD_SEQ.incrementAndGet());
		t.setDaemon(true);
		return t;
	});
	private static final AtomicInteger BRANCH_THREAD_SEQ = new AtomicInteger();

	// One polling job per scope execution key (NOT per Event_Flow rule): all the rules of the
	// scope share one cadence. The job is stopped when the scope ends or the top instance is over.
	private final Map<String, ScheduledFuture<?>> pollingJobs = new ConcurrentHashMap<>();
	// Rules already launched: a rule fires AT MOST ONCE per scope execution (keys are
	// "<scope-execution-key>::<edge-id>") — a rule still true on the next tick must not
	// re-launch its recovery branch.
	private final Set<String> fired = ConcurrentHashMap.newKeySet();
	// Rules whose recovery has ALREADY been launched, in any execution of a top process instance
	// (keys are "<top-execution-name>::<edge-id>"): ticking must not multiply the recovery branches.
	private final Set<String> firedEdgeIds = ConcurrentHashMap.newKeySet();
	// Recoveries already launched (keys are "<top-execution-name>::<recovery-node-id>"): a
	// recovery node is launched at most once per top process instance.
	private final Set<String> firedRecoveries = ConcurrentHashMap.newKeySet();
	// Recovery branches launched (and still running) per TOP execution (= monitoring name of the
	// process instance). Populated by launchIndependently, drained in awaitPendingCorrectives.
	private final Map<String, Set<CompletableFuture<Void>>> pendingByTopExecution = new ConcurrentHashMap<>();

	@Override
	public void handle(Execution execution, Node scopeNode) throws Exception {
		List<Transition> eventFlows = eventFlowsOf(scopeNode);
		if (eventFlows.isEmpty()) {
			return; // no rule: stay transparent
		}
		GJaxbExecType execType = ScopeBehaviour.getRequest(execution).getExecutionType();
		// Any other execution type, or a null one, leaves the scope without rule evaluation or
		// polling.
		if (!GJaxbExecType.ORCHESTRATION.equals(execType) && !GJaxbExecType.SIMULATION.equals(execType)) {
			return; // rules are evaluated only in ORCHESTRATION (and SIMULATION)
		}
		EvaluationContext evalCtx = EvaluationContext.build(execution, scopeNode);
		if (evalCtx == null) {
			return; // no governance endpoint/collaboration in context: cannot evaluate
		}
		String key = jobKey(execution, scopeNode);
		// Rules already true on scope start fire NOW...
		launchFiredEventFlows(key, execution, evalCtx, eventFlows, scopeNode);
		// ...and only then the polling is added to catch later transitions
		startPolling(key, execution, scopeNode, eventFlows, evalCtx);
	}

	public void scopeFinished(Execution execution, Node scopeNode) {
		String key = jobKey(execution, scopeNode);
		// The scope ended before some of its rules fired: their recoveries will never start.
		if (pollingJobs.containsKey(key) && scopeNode.getBehaviour() instanceof ScopeBehaviour) {
			for (Transition eventFlow : eventFlowsOf(scopeNode)) {
				if (!firedEdgeIds.contains(execution.getTopParent().getName() + "::" + eventFlow.getModel().getId())) {
					LOG.info("[EVENT-FLOW] {} : finished before the rule of {} fired, this recovery will not start",
							scopeNode.getName(),
							eventFlow.getOutgoingNode() != null ? eventFlow.getOutgoingNode().getName() : "?");
				}
			}
		}
		cancelPolling(key);
	}

	public void awaitPendingCorrectives(Execution execution) throws Exception {
		// Keyed by top-parent name = monitoring name of the process instance
		String topKey = execution.getTopParent().getName();
		// The set is taken out of the map, so a recovery launched after this point goes into a
		// fresh set and this call does not wait for it.
		Set<CompletableFuture<Void>> pending = pendingByTopExecution.remove(topKey);
		if (pending == null || pending.isEmpty()) {
			return;
		}
		LOG.info("[EVENT-FLOW] {} : nominal reached the process End, waiting for {} pending corrective(s) to finish first",
				topKey, pending.size());
		// Blocks until every branch in the set is done. Branches always complete normally (see the
		// finally below), so a failed branch does not make this call throw.
		CompletableFuture.allOf(pending.toArray(new CompletableFuture[0])).get();
		LOG.info("[EVENT-FLOW] {} : all pending corrective(s) finished, process can now end", topKey);
	}

	private void startPolling(String key, Execution execution, Node scopeNode, List<Transition> eventFlows, EvaluationContext evalCtx) {
		if (pollingJobs.containsKey(key)) {
			return; // a job already watches this key
		}
		long interval = pollingIntervalMs(execution);
		// Fixed delay: ticks of one job never overlap, and the first tick comes one interval after
		// handle, which has already evaluated once.
		ScheduledFuture<?> future = poller.scheduleWithFixedDelay(() -> poll(key, execution, scopeNode, eventFlows, evalCtx), interval, interval, TimeUnit.MILLISECONDS);
		pollingJobs.put(key, future);
		LOG.debug("[EVENT-FLOW] {} : watching {} rule(s) every {} ms while the scope runs", scopeNode.getName(), eventFlows.size(), interval);
	}

	private void poll(String key, Execution execution, Node scopeNode, List<Transition> eventFlows, EvaluationContext evalCtx) {
		try {
			// Stop polling once the TOP parent process instance is over (ended, crashed or
			// stopped): it is the top instance's lifecycle that matters.
			Execution top = execution.getTopParent();
			// The check uses the top instance's status, so polling continues while the top
			// instance runs, even for a scope nested deeper.
			if (top.getStatus() == Execution.Status.ENDED
					|| top.getStatus() == Execution.Status.CRASHED
					|| top.getStatus() == Execution.Status.STOPPED) {
				cancelPolling(key);
				return;
			}
			// Catching Throwable keeps the job alive, since a scheduled task that throws gets no
			// further runs. A failed tick is only logged, and the next tick tries again.
			launchFiredEventFlows(key, execution, evalCtx, eventFlows, scopeNode);
		} catch (Throwable e) {
			LOG.warn("[EVENT-FLOW] {} : polling tick failed", scopeNode.getName(), e);
		}
	}

	private void cancelPolling(String key) {
		ScheduledFuture<?> future = pollingJobs.remove(key);
		if (future != null) {
			// false: a tick already running is not interrupted and may still launch a recovery.
			future.cancel(false);
		}
		// Only the per-scope-execution keys are cleared. firedEdgeIds and firedRecoveries are
		// keyed by top instance and kept, so a rule or recovery fired once stays blocked for that
		// instance.
		fired.removeIf(k -> k.startsWith(key + "::"));
	}

	private static long pollingIntervalMs(Execution execution) {
		Object raw = execution.getContext().get("eventFlowPollingIntervalMs");
		if (raw != null) {
			try {
				// Values are clamped to at least MIN_POLLING_INTERVAL_MS: "250" or "-5" gives
				// 1000, "5000" gives 5000, and a non-numeric value gives the default.
				return Math.max(MIN_POLLING_INTERVAL_MS, Long.parseLong(raw.toString()));
			} catch (NumberFormatException ignored) {
				// fall back to the default
			}
		}
		return DEFAULT_POLLING_INTERVAL_MS;
	}

	private static String jobKey(Execution execution, Node scopeNode) {
		// Keys use the model id when the node has a GJaxbNode model, and fall back to the node
		// name otherwise.
		String nodeId = scopeNode.getModel() instanceof GJaxbNode gjn ? gjn.getId() : scopeNode.getName();
		if (scopeNode.getBehaviour() instanceof ScopeBehaviour) {
			// Scope source: key by the scope's EXECUTION.
			return execution.getName() + "::" + nodeId;
		}
		// Event_Flow declared on a NON-scope source: key by the TOP parent process instance.
		return execution.getTopParent().getName() + "::" + nodeId;
	}

	private void launchFiredEventFlows(String key, Execution sourceExecution, EvaluationContext evalCtx, List<Transition> eventFlows, Node scopeNode) {
		for (Transition eventFlow : eventFlows) {
			GJaxbEdge edge = eventFlow.getModel();
			String firedKey = key + "::" + edge.getId();
			String edgeKey = sourceExecution.getTopParent().getName() + "::" + edge.getId();
			// Skipped if this scope execution already fired the rule, or if the same edge already
			// fired anywhere in the top instance.
			if (fired.contains(firedKey) || firedEdgeIds.contains(edgeKey)) {
				continue;
			}
			// A rule without target has nothing to launch: it is evaluated but never fires.
			Node recoveryNode = eventFlow.getOutgoingNode();
			// A recovery is launched at most once per top process instance.
			String recoveryKey = recoveryNode != null ? recoveryKey(sourceExecution, recoveryNode) : null;
			if (recoveryKey != null && firedRecoveries.contains(recoveryKey)) {
				continue;
			}
			GJaxbProperty condition = GenericModelHelper.findProperty("Condition Evaluation", edge.getProperty());
			if (condition == null || condition.getValue() == null || condition.getValue().isBlank()) {
				continue; // no condition = nothing to evaluate = rule not fired
			}
			GJaxbNode recoveryModel = recoveryNode != null ? recoveryNode.getModel() : null;
			boolean result;
			try {
				// Process variables are resolved against the source execution.
				LLInterpretorContext ctx = new LLInterpretorContext(evalCtx.collaborationName, evalCtx.knowledgeSpaceName);
				ctx.setTaskVariableResolver(new ExecutionTaskVariableResolver(sourceExecution));
				result = new LLInterpretor(evalCtx.core).evaluateConditionExpression(condition.getValue(), evalCtx.scopeModel, recoveryModel, ctx);
				LOG.debug("[EVENT-FLOW] {} : rule [{}] -> {}", scopeNode.getName(), condition.getValue().strip(), result);
			} catch (Exception e) {
				LOG.warn("[EVENT-FLOW] {} : rule evaluation failed, treated as not fired. Rule:\n{}", scopeNode.getName(), condition.getValue(), e);
				continue;
			}
			if (result && recoveryNode != null) {
				// Each add returns false if the key is already present, so when several ticks or
				// scopes race, only one caller passes this check and launches. The recovery-level
				// key is claimed first, so a recovery reachable from two rules starts once.
				if (firedRecoveries.add(recoveryKey) && fired.add(firedKey) && firedEdgeIds.add(edgeKey)) {
					LOG.info("[EVENT-FLOW] {} : rule fired, launching recovery {}: it takes over the preventive objective", scopeNode.getName(), recoveryNode.getName());
					// Targeted at the nominal — the Scope itself when the rule is declared on the
					// scope node, its first Scope otherwise.
					Node nominal = scopeNode.getBehaviour() instanceof ScopeBehaviour ? scopeNode : scopeNode.getFirstScope();
					PreventiveTakeover.onCorrectiveFired(sourceExecution, nominal, recoveryNode);
					launchIndependently(sourceExecution, eventFlow, recoveryNode);
				}
			}
		}
	}

	/**
	 * The recovery runs on an independent Execution in its own thread, started alone on the
	 * recovery node and moved along the Event_Flow transition.
	 */
	private void launchIndependently(Execution sourceExecution, Transition eventFlow, Node recoveryNode) {
		// The counter suffix keeps names unique when the same source and recovery node launch more
		// than once. It shares its sequence with the branch thread names.
		Execution recoveryExecution = new Execution("EventFlow__" + sourceExecution.getName() + "__" + recoveryNode.getName() + "__" + BRANCH_THREAD_SEQ.incrementAndGet());
		// Gives the recovery the source's context entries, including 'governance' and the polling
		// interval.
		recoveryExecution.setContext(sourceExecution.getContext());
		// Attach to the TOP parent (not the source's direct parent)
		Execution topExecution = sourceExecution.getTopParent();
		String topKey = topExecution.getName();
		try {
			recoveryExecution.addParent(topExecution);
		} catch (Exception e) {
			LOG.warn("[EVENT-FLOW] {} : could not attach recovery {} to its top parent {}, it will run detached", topKey, recoveryNode.getName(), topKey, e);
		}
		// Keep the recovery's progress/status on the process instance's monitoring (see class javadoc)
		recoveryExecution.setMonitoringTopExecutionName(topKey);
		recoveryExecution.startsAloneOn(recoveryNode);
		// Join the completion barrier of the TOP parent process instance (see awaitPendingCorrectives)
		CompletableFuture<Void> completion = new CompletableFuture<>();
		// The completion is registered before the branch is submitted, so an
		// awaitPendingCorrectives call made in between already waits for it.
		pendingByTopExecution.computeIfAbsent(topKey, k -> ConcurrentHashMap.newKeySet()).add(completion);
		branchLauncher.execute(() -> {
			try {
				// Variables are copied when the branch thread starts, not at launch, so they
				// reflect the source's values at that moment.
				recoveryExecution.shareVariableValuesFrom(sourceExecution);
				recoveryExecution.next(eventFlow);
				recoveryExecution.run(false, false, null);
			} catch (Throwable failure) {
				LOG.warn("[EVENT-FLOW] recovery branch {} failed", recoveryNode.getName(), failure);
			} finally {
				// Complete the barrier even on failure, so the process End is not blocked.
				completion.complete(null);
				// The finished future is dropped so the set only holds running branches. The map
				// entry itself stays until awaitPendingCorrectives removes it.
				Set<CompletableFuture<Void>> pending = pendingByTopExecution.get(topKey);
				if (pending != null) {
					pending.remove(completion);
				}
			}
		});
	}

	/** Identity of a recovery: the TOP parent execution name × the recovery node id. */
	private static String recoveryKey(Execution execution, Node recoveryNode) {
		String nodeId = recoveryNode.getModel() instanceof GJaxbNode gjn ? gjn.getId() : recoveryNode.getName();
		return execution.getTopParent().getName() + "::" + nodeId;
	}

	private static List<Transition> eventFlowsOf(Node scopeNode) {
		List<Transition> res = new ArrayList<>();
		for (Transition t : scopeNode.getOutgoingTransitions()) {
			// Only edges of type Event_Flow count. Other outgoing transitions of the node are
			// ignored here.
			if (t.getModel() instanceof GJaxbEdge edge && EVENT_FLOW.equals(edge.getType())) {
				res.add(t);
			}
		}
		return res;
	}

	/** Immutable evaluation context resolved once per scope execution. */
	private static final class EvaluationContext {
		private final String collaborationName;
		private final String knowledgeSpaceName;
		private final CoreGov core;
		private final GJaxbNode scopeModel;

		private EvaluationContext(GJaxbNode scopeModel, CoreGov core, String collaborationName, String knowledgeSpaceName) {
			this.scopeModel = scopeModel;
			this.core = core;
			this.collaborationName = collaborationName;
			this.knowledgeSpaceName = knowledgeSpaceName;
		}

		private static EvaluationContext build(Execution execution, Node scopeNode) {
			Object governance = execution.getContext().get("governance");
			if (governance == null) {
				LOG.warn("[EVENT-FLOW] no 'governance' endpoint in execution context, cannot evaluate 2L rules on {}", scopeNode.getName());
				return null;
			}
			String[] collabAndKs = resolveCollaborationAndKnowledgeSpace(scopeNode);
			if (collabAndKs == null) {
				LOG.warn("[EVENT-FLOW] cannot resolve collaboration/knowledgeSpace for {}", scopeNode.getName());
				return null;
			}
			CoreGov core;
			try {
				// String.replace rewrites every "/gov" occurrence in the endpoint, e.g. ".../gov"
				// becomes ".../GovCore".
				core = CoreGovClient.createClient(governance.toString().replace("/gov", "/GovCore"));
			} catch (Exception e) {
				LOG.warn("[EVENT-FLOW] cannot create CoreGov client for {}", scopeNode.getName(), e);
				return null;
			}
			// One client per handle call, reused by every polling tick of that scope execution.
			return new EvaluationContext(scopeNode.getModel(), core, collabAndKs[0], collabAndKs[1]);
		}

		private static String[] resolveCollaborationAndKnowledgeSpace(Node scopeNode) {
			try {
				if (scopeNode.getProcess() == null || !(scopeNode.getProcess().getBehaviour() instanceof ProcessBehaviour pb)) {
					return null;
				}
				GJaxbGenericModel processModel = pb.getProcessModel();
				if (processModel == null || processModel.getGlobalProperties() == null) {
					return null;
				}
				GJaxbProperty collab = GenericModelHelper.findProperty("collaborationName", processModel.getGlobalProperties().getProperty());
				GJaxbProperty ks = GenericModelHelper.findProperty("knowledgeSpaceName", processModel.getGlobalProperties().getProperty());
				// Both names are required here; a missing one makes the whole context null and
				// disables the rules.
				if (collab == null || ks == null) {
					return null;
				}
				return new String[] {collab.getValue(), ks.getValue()};
			} catch (Exception e) {
				LOG.warn("[EVENT-FLOW] failed to resolve collaboration/knowledgeSpace", e);
				return null;
			}
		}
	}
}
