package fr.belmerix.gind.workflow.engine.prio.boundary;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbGetTaskResponse;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.humantask.service.HumantaskSOAPImpl;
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
import fr.belmerix.gind.workflow.engine.boundary.BoundaryExceptionHandler;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PRIO implementation of {@link BoundaryExceptionHandler}. {@link #handle}
 * is called with the running {@link Execution} and the task's {@link Node}.
 *
 * <p>The outgoing {@code Exception_Flow} transitions of the task carry a
 * {@code Condition Evaluation} rule. Each rule is evaluated by PRIO
 * directly via a local {@link LLInterpretor} bound to the {@code CoreGov}
 * client built from the {@code governance} endpoint present in the
 * execution context. {@link ExecutionTaskVariableResolver} resolves task
 * variables against the live {@link Execution} tree.
 *
 * <p>Behaviour by execution type.
 *
 * <ul>
 *   <li><b>Simulation</b> &mdash; all rules are evaluated once when the
 *       nominal task is about to execute. Every rule that fires diverts
 *       the flow onto its recovery branch up-front.</li>
 *   <li><b>Orchestration</b> &mdash; the same upfront evaluation runs at
 *       execution start. If a rule fires, the nominal task is replaced. If
 *       none does and the task is a Human task, a polling job is
 *       scheduled and re-evaluates the rules on a configurable cadence
 *       (default 5&nbsp;s, override via {@code exceptionFlowPollingIntervalMs}
 *       in the execution context) <i>while</i> the task is running. When
 *       rules fire, the deployed task is marked {@code Achieved=ERROR}
 *       through the Humantask service and an interruption is queued for
 *       {@link #consumeInterrupt}. If the task finishes first, polling
 *       is cancelled.</li>
 * </ul>
 *
 * <p>All rules that resolve to {@code true} are returned, in the order of
 * the task's outgoing transitions.
 *
 * <p>Any failure during rule evaluation is logged and treated as
 * "rule did not fire".
 */
public class PrioBoundaryExceptionHandler implements BoundaryExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PrioBoundaryExceptionHandler.class);

    private static final QName EXCEPTION_FLOW = new QName(
            PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Exception_Flow");

    /** Default cadence (ms) for re-evaluating 2L rules while a Human task
     *  is running in orchestration mode. Overridable via the
     *  {@code exceptionFlowPollingIntervalMs} execution-context property. */
    private static final long DEFAULT_POLLING_INTERVAL_MS = 5_000L;

    /** Lower bound for the configured polling interval. */
    private static final long MIN_POLLING_INTERVAL_MS = 1_000L;

    /**
     * Two daemon threads shared by every watched task of this handler, so polling never keeps the
     * JVM alive. POLLER_THREAD_SEQ is static, so it is already initialised when this instance
     * field is built.
     */
    private final ScheduledExecutorService poller = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r,
                "exception-flow-poller-" + POLLER_THREAD_SEQ.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger POLLER_THREAD_SEQ = new AtomicInteger();

    /** Active polling jobs, one per running nominal task, keyed by
     *  execution name and task node id. */
    private final Map<String, ScheduledFuture<?>> pollingJobs = new ConcurrentHashMap<>();

    /** Pending interruptions, set by the polling thread when a rule fires
     *  while the nominal task is still running. Consumed and removed by
     *  {@link #consumeInterrupt}. */
    private final Map<String, List<Transition>> interrupts = new ConcurrentHashMap<>();

    @Override
    public List<Transition> handle(Execution execution, Node taskNode) throws Exception {
        List<Transition> exceptionFlows = exceptionFlowsOf(taskNode);
        if (exceptionFlows.isEmpty()) {
            // A null result means no recovery applies and the nominal task runs unchanged.
            return null;
        }
        GJaxbExecType execType = ScopeBehaviour.getRequest(execution).getExecutionType();
        // Other execution types never evaluate rules and never poll.
        if (!GJaxbExecType.ORCHESTRATION.equals(execType)
                && !GJaxbExecType.SIMULATION.equals(execType)) {
            return null;
        }

        EvaluationContext evalCtx = EvaluationContext.build(execution, taskNode);
        // The null context also covers a process whose behaviour is not ProcessBehaviour.
        if (evalCtx == null) {
            // Missing infrastructure (governance endpoint, collab IDs...) ->
            // we cannot evaluate rules, fall back to nominal execution.
            return null;
        }

        List<Transition> fired = evaluateFiredExceptionFlows(evalCtx, exceptionFlows, taskNode);
        if (!fired.isEmpty()) {
            LOG.info("[EXCEPTION-FLOW] {} : {} recovery branch(es) triggered at start, nominal task replaced",
                    taskNode.getName(), fired.size());
            // Returns at once for non-Human tasks and swallows its own failures, so the fired list
            // is returned even if the Humantask update fails.
            markNominalHumanTaskAsError(evalCtx, taskNode, fired);
            return fired;
        }

        // Nominal start in orchestration mode: for Human tasks we keep
        // watching the rules until the task finishes (or a rule fires).
        if (GJaxbExecType.ORCHESTRATION.equals(execType)
                && isHumanTask(taskNode.getModel())) {
            startPolling(execution, taskNode, exceptionFlows, evalCtx);
        }
        return null;
    }

    @Override
    public List<Transition> consumeInterrupt(Execution execution, Node taskNode) {
        // Removing makes each interrupt consumable once. Returns null when nothing is pending.
        return interrupts.remove(jobKey(execution, taskNode));
    }

    @Override
    public synchronized void taskFinished(Execution execution, Node taskNode) {
        String key = jobKey(execution, taskNode);
        cancelPolling(key);
        interrupts.remove(key);
    }

    // ---------------------------------------------------------------------
    // Polling machinery
    // ---------------------------------------------------------------------

    private void startPolling(Execution execution, Node taskNode, List<Transition> exceptionFlows,
                              EvaluationContext evalCtx) {
        String key = jobKey(execution, taskNode);
        // One job per key. A repeated handle call for the same task keeps the existing job with
        // its original evaluation context.
        if (pollingJobs.containsKey(key)) {
            return;
        }
        long interval = pollingIntervalMs(execution);
        // The first tick waits one full interval because handle has just evaluated the rules.
        // Fixed delay counts from the end of each tick, so slow evaluations never overlap or pile
        // up.
        ScheduledFuture<?> future = poller.scheduleWithFixedDelay(
                () -> poll(key, execution, taskNode, exceptionFlows, evalCtx),
                interval, interval, TimeUnit.MILLISECONDS);
        pollingJobs.put(key, future);
        LOG.debug("[EXCEPTION-FLOW] {} : watching {} rule(s) every {} ms while the task runs",
                taskNode.getName(), exceptionFlows.size(), interval);
    }

    private void poll(String key, Execution execution, Node taskNode,
                      List<Transition> exceptionFlows, EvaluationContext evalCtx) {
        try {
            // If the top-level execution is already over, stop watching.
            Execution top = execution.getTopParent();
            // The task may never report taskFinished once the top-level execution is over, so the
            // tick cancels its own job here.
            if (top.getStatus() == Execution.Status.ENDED
                    || top.getStatus() == Execution.Status.CRASHED
                    || top.getStatus() == Execution.Status.STOPPED) {
                cancelPolling(key);
                return;
            }
            List<Transition> fired = evaluateFiredExceptionFlows(evalCtx, exceptionFlows, taskNode);
            if (fired.isEmpty()) {
                // Keep watching.
                return;
            }
            LOG.info("[EXCEPTION-FLOW] {} : {} rule(s) became true while running, interrupting the task",
                    taskNode.getName(), fired.size());
            // Shares the monitor with taskFinished, so queuing the interrupt and finishing the
            // task cannot interleave. If taskFinished already removed the job, queuing here would
            // leave a stale interrupt for a later task with the same key.
            synchronized (this) {
                if (!pollingJobs.containsKey(key)) {
                    return; // the task finished during this tick
                }
                // The interrupt is queued before the job is cancelled, and both happen under the
                // lock.
                interrupts.put(key, fired);
                cancelPolling(key);
            }
            // Mark the deployed Human task as ERROR to reflect the recovery decision.
            markNominalHumanTaskAsError(evalCtx, taskNode, fired);
        } catch (Throwable e) {
            LOG.warn("[EXCEPTION-FLOW] {} : polling tick failed", taskNode.getName(), e);
        }
    }

    private void cancelPolling(String key) {
        ScheduledFuture<?> future = pollingJobs.remove(key);
        if (future != null) {
            // false lets a tick that is already evaluating finish; that tick then finds its key
            // gone inside the synchronized block and queues nothing.
            future.cancel(false);
        }
    }

    private static long pollingIntervalMs(Execution execution) {
        Object raw = execution.getContext().get("exceptionFlowPollingIntervalMs");
        if (raw != null) {
            try {
                // Values below the floor are raised to it, which also keeps the delay positive:
                // "200" or "-5" gives 1000 ms, "abc" gives the 5000 ms default.
                return Math.max(MIN_POLLING_INTERVAL_MS, Long.parseLong(raw.toString()));
            } catch (NumberFormatException e) {
                // fall through to default
            }
        }
        return DEFAULT_POLLING_INTERVAL_MS;
    }

    private static String jobKey(Execution execution, Node taskNode) {
        // Uses the model id when the model is a GJaxbNode and the node name otherwise, e.g.
        // "exec1::node42". Two tasks with equal names and no GJaxbNode model in one execution
        // share a key.
        String nodeId = taskNode.getModel() instanceof GJaxbNode gjn
                ? gjn.getId() : taskNode.getName();
        return execution.getName() + "::" + nodeId;
    }

    // ---------------------------------------------------------------------
    // Shared rule-evaluation engine
    // ---------------------------------------------------------------------

    private static List<Transition> evaluateFiredExceptionFlows(EvaluationContext evalCtx,
                                                               List<Transition> exceptionFlows,
                                                               Node taskNode) {
        List<Transition> fired = new ArrayList<>();
        for (Transition exceptionFlow : exceptionFlows) {
            GJaxbEdge edge = exceptionFlow.getModel();
            GJaxbProperty condition = GenericModelHelper.findProperty(
                    "Condition Evaluation", edge.getProperty());
            // A missing or blank condition never fires, so that transition is never taken as a
            // recovery.
            if (condition == null || condition.getValue() == null || condition.getValue().isBlank()) {
                continue;
            }
            GJaxbNode recoveryModel = exceptionFlow.getOutgoingNode() != null
                    ? exceptionFlow.getOutgoingNode().getModel() : null;
            try {
                // A fresh context and resolver for each rule, so no rule sees state left by
                // another.
                LLInterpretorContext ctx = new LLInterpretorContext(evalCtx.collaborationName,
                        evalCtx.knowledgeSpaceName);
                ctx.setTaskVariableResolver(new ExecutionTaskVariableResolver(evalCtx.execution));
                boolean result = new LLInterpretor(evalCtx.core).evaluateConditionExpression(
                        condition.getValue(), evalCtx.taskModel, recoveryModel, ctx);
                LOG.debug("[EXCEPTION-FLOW] {} : rule [{}] -> {}",
                        taskNode.getName(), condition.getValue().strip(), result);
                if (result) {
                    fired.add(exceptionFlow);
                }
            } catch (Exception e) {
                LOG.warn("[EXCEPTION-FLOW] {} : rule evaluation failed, treated as not fired. Rule:\n{}",
                        taskNode.getName(), condition.getValue(), e);
            }
        }
        return fired;
    }

    private static List<Transition> exceptionFlowsOf(Node taskNode) {
        List<Transition> res = new ArrayList<>();
        for (Transition t : taskNode.getOutgoingTransitions()) {
            // Keeps only edges whose type equals EXCEPTION_FLOW, in the order of the node's
            // outgoing transitions. That order becomes the order of the fired list.
            if (t.getModel() instanceof GJaxbEdge edge && EXCEPTION_FLOW.equals(edge.getType())) {
                res.add(t);
            }
        }
        return res;
    }

    private static boolean isHumanTask(GJaxbNode taskModel) {
        GJaxbProperty typeProp = GenericModelHelper.findProperty("type", taskModel.getProperty());
        return typeProp != null && "Human".equals(typeProp.getValue());
    }

    private static void markNominalHumanTaskAsError(EvaluationContext evalCtx,
                                                    Node taskNode,
                                                    List<Transition> fired) {
        GJaxbNode taskModel = evalCtx.taskModel;
        try {
            // Only Human tasks have a deployed task in the Humantask service to mark.
            if (!isHumanTask(taskModel)) {
                return;
            }
            Object deployedTaskId = taskModel.getUserData("mongoTaskId");
            // Without the deployed task id there is no task to fetch, so nothing is marked.
            if (deployedTaskId == null) {
                LOG.warn("[EXCEPTION-FLOW] {} : no mongoTaskId, cannot mark Human task Achieved=ERROR",
                        GenericModelHelper.getName(taskModel));
                return;
            }
            Humantask humantask = resolveHumantask(evalCtx.execution);
            if (humantask == null) {
                LOG.warn("[EXCEPTION-FLOW] {} : no human task service reachable, skipping Achieved=ERROR",
                        GenericModelHelper.getName(taskModel));
                return;
            }
            // Reads the full deployed task first so the update sends back its other node
            // properties unchanged.
            GJaxbGetTask get = new GJaxbGetTask();
            get.setDeployedTaskId(deployedTaskId.toString());
            GJaxbGetTaskResponse getResp = humantask.getTask(get);
            GJaxbTask task = getResp != null ? getResp.getTask() : null;
            if (task == null || task.getNode() == null) {
                LOG.warn("[EXCEPTION-FLOW] {} : deployed task {} not found, skipping Achieved=ERROR",
                        GenericModelHelper.getName(taskModel), deployedTaskId);
                return;
            }
            GenericModelHelper.findProperty("Achieved", task.getNode().getProperty(), true).setValue("ERROR");
            GenericModelHelper.findProperty("Error Message", task.getNode().getProperty(), true)
                    .setValue(buildExplanation(fired));

            GJaxbUpdateTask update = new GJaxbUpdateTask();
            update.setDeployedTaskId(deployedTaskId.toString());
            update.setTask(task);
            update.setCollaborationName(evalCtx.collaborationName);
            update.setKnowledgeSpaceName(evalCtx.knowledgeSpaceName);
            humantask.updateTask(update);
            LOG.info("[EXCEPTION-FLOW] {} : Human task marked Achieved=ERROR (deployedTaskId={})",
                    GenericModelHelper.getName(taskModel), deployedTaskId);
        } catch (Exception e) {
            LOG.warn("[EXCEPTION-FLOW] {} : failed to mark Human task Achieved=ERROR",
                    GenericModelHelper.getName(taskModel), e);
        }
    }

    private static Humantask resolveHumantask(Execution execution) throws Exception {
        // In strict stand-alone mode the in-process implementation is used and any "humantask"
        // endpoint is ignored.
        if (SPIWebServicePrimitives.strictStandAloneMode) {
            return (Humantask) LocalRegistry.getInstance().findWSImplementation(HumantaskSOAPImpl.class);
        }
        Object humantaskEndpoint = execution.getContext().get("humantask");
        if (humantaskEndpoint != null) {
            return HumanTaskClient.createClient(humantaskEndpoint.toString());
        }
        return null;
    }

    private static String buildExplanation(List<Transition> fired) {
        // The suffix depends on the count: one rule gives "rule fired", two or more give "rules
        // fired".
        StringBuilder sb = new StringBuilder(
                "Nominal task replaced by recovery: boundary Exception_Flow rule")
                .append(fired.size() > 1 ? "s fired" : " fired");
        for (Transition t : fired) {
            GJaxbEdge edge = t.getModel();
            GJaxbProperty condition = GenericModelHelper.findProperty(
                    "Condition Evaluation", edge.getProperty());
            String recovery = t.getOutgoingNode() != null
                    ? GenericModelHelper.getName(t.getOutgoingNode().getModel())
                    : "<recovery>";
            // Fired transitions always carry a non-blank condition, so strip() here only runs on a
            // value.
            sb.append("\n  - [")
                    .append(condition != null ? condition.getValue().strip() : "?")
                    .append("] -> ")
                    .append(recovery);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------
    // Evaluation context wrapper
    // ---------------------------------------------------------------------

    private static final class EvaluationContext {
        private final Execution execution;
        private final GJaxbNode taskModel;
        private final CoreGov core;
        private final String collaborationName;
        private final String knowledgeSpaceName;

        private EvaluationContext(Execution execution,
                                  GJaxbNode taskModel,
                                  CoreGov core,
                                  String collaborationName,
                                  String knowledgeSpaceName) {
            this.execution = execution;
            this.taskModel = taskModel;
            this.core = core;
            this.collaborationName = collaborationName;
            this.knowledgeSpaceName = knowledgeSpaceName;
        }

        private static EvaluationContext build(Execution execution, Node taskNode) {
            Object governance = execution.getContext().get("governance");
            if (governance == null) {
                LOG.warn("[EXCEPTION-FLOW] no 'governance' endpoint in execution context, cannot evaluate 2L rules on {}",
                        taskNode.getName());
                return null;
            }
            String[] collabAndKs = resolveCollaborationAndKnowledgeSpace(taskNode);
            if (collabAndKs == null) {
                LOG.warn("[EXCEPTION-FLOW] cannot resolve collaboration/knowledgeSpace for {}",
                        taskNode.getName());
                return null;
            }
            CoreGov core;
            try {
                core = CoreGovClient.createClient(governance.toString().replace("/gov", "/GovCore"));
            } catch (Exception e) {
                LOG.warn("[EXCEPTION-FLOW] cannot create CoreGov client for {}", taskNode.getName(), e);
                return null;
            }
            return new EvaluationContext(execution, taskNode.getModel(), core,
                    collabAndKs[0], collabAndKs[1]);
        }

        private static String[] resolveCollaborationAndKnowledgeSpace(Node taskNode) {
            try {
                if (taskNode.getProcess() == null
                        || !(taskNode.getProcess().getBehaviour() instanceof ProcessBehaviour pb)) {
                    return null;
                }
                GJaxbGenericModel processModel = pb.getProcessModel();
                if (processModel == null || processModel.getGlobalProperties() == null) {
                    return null;
                }
                GJaxbProperty collab = GenericModelHelper.findProperty(
                        "collaborationName", processModel.getGlobalProperties().getProperty());
                GJaxbProperty ks = GenericModelHelper.findProperty(
                        "knowledgeSpaceName", processModel.getGlobalProperties().getProperty());
                if (collab == null || ks == null) {
                    return null;
                }
                // Either value may still be null when the property exists but carries no value.
                return new String[] {collab.getValue(), ks.getValue()};
            } catch (Exception e) {
                LOG.warn("[EXCEPTION-FLOW] failed to resolve collaboration/knowledgeSpace", e);
                return null;
            }
        }
    }
}
