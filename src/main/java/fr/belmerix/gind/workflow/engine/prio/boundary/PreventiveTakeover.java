/*
 * Works out, once a corrective branch fires in place of a nominal scope, which nominal tasks are
 * abandoned, interrupted or kept. It then applies that decision each time the engine asks whether
 * a task must be skipped. onCorrectiveFired computes the decision and stores it in a static map
 * keyed by the top execution's name. skip, abandonedWhileRunning and the branch-head wait read and
 * change that shared state from the task threads, so a decision only affects tasks reached after
 * onCorrectiveFired has stored it; forget drops it. Side effects go to the human-task to-do list,
 * the process monitoring service and the governance model store, and each is wrapped so a failure
 * is only logged.
 */
package fr.belmerix.gind.workflow.engine.prio.boundary;

import fr.belmerix.gind.commons.utils.date.LocalDateTimeHelper;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.eventcommonsdata.GJaxbDirectionType;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.eventcommonsdata.ObjectFactory;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishMode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbGetTaskResponse;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.humantask.service.HumantaskSOAPImpl;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.monitoring.interceptor.SOAPMonitoringInterceptor;
import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.boundary.TaskSkipHandler;
import fr.belmerix.gind.workflow.engine.prio.PrioUseCaseClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "The corrective does not bypass the preventive, it takes it over". When the
 * corrective branch runs instead of the nominal process, the preventive tasks
 * optimizing the objectives taken over are not played: their to-do list
 * entries are ignored and their monitoring entries saved with the
 * "Ignored task" message.
 *
 * <p>A nominal task is taken over when it shares a function with the
 * corrective branch, or when its objective prevents the risk treated by a
 * corrective objective.
 *
 * <p>CASCADING: a move that is not itself taken over is abandoned when all the
 * tasks it leads to are abandoned.
 *
 * <p>KEPT MOVES: a move leading to the task of a corrective branch head (same
 * function) is kept; the branch head waits for it to be over.
 *
 * <p>BRANCH HEAD: its corrective task waits for its preventive twin to END and
 * is then marked done ("Already done by the preventive procedure"); if its
 * twin is abandoned and no move of its actor is kept, it is not played.
 *
 * <p>Entirely best-effort: failures are logged and the process goes on.
 */
public final class PreventiveTakeover implements TaskSkipHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PreventiveTakeover.class.getName());

    /**
     * Property names written on each preventive objective by markReplaced: the joined names of the
     * corrective objectives, and the use-case clock time of the replacement.
     */
    public static final String REPLACED_BY = "replaced by";
    public static final String REPLACED_AT = "replaced at";
    /**
     * Written as the Comment of a to-do entry flagged Ignored, for an abandoned or interrupted
     * task.
     */
    public static final String IGNORED_MESSAGE = "Ignored: the risk became the actuality, the corrective procedure took over";
    /**
     * Content of both the IN and the OUT monitoring exchange saved for an abandoned or interrupted
     * task.
     */
    public static final String IGNORED_TASK = "Ignored task";
    /**
     * Used both as the to-do Comment and as the monitoring content when a corrective task is
     * marked done because of its preventive twin or of a kept move.
     */
    public static final String DONE_BY_PREVENTIVE = "Already done by the preventive procedure";
    /**
     * Model property name; isBranchHead only matches the exact value "true", so "True" or "yes"
     * are not heads.
     */
    public static final String BRANCH_HEAD = "branch head";

    /**
     * Used only to wrap the endpoint URL of the monitoring exchanges built in saveExchange.
     */
    private static final ObjectFactory EVENT_COMMON_FACTORY = new ObjectFactory();

    /**
     * Polling period of the busy waits in skip and waitAsBranchHead: the calling task thread
     * sleeps and re-reads the activity status every 2 seconds until the wait ends.
     */
    private static final long WAIT_POLLING_MS = 2000;

    /** State of the takeovers of one top execution. */
    private static final class Takeover {
        /**
         * Model ids of the nominal tasks that must not be played, the interrupted ones included. A
         * move is judged against this set, so the tasks it leads to must already be recorded when
         * the move is examined.
         */
        final Set<String> abandonedIds = ConcurrentHashMap.newKeySet();
        /**
         * The first nominal task seen for each function id (putIfAbsent), used as the preventive
         * twin of a corrective task of the same function. Later firings in the same top execution
         * never replace an entry.
         */
        final Map<String, Node> preventiveByFunction = new ConcurrentHashMap<>();
        /**
         * Model ids of every corrective task, heads included; when any of them reaches skip, the
         * pending interruptions are flushed.
         */
        final Set<String> correctiveTaskIds = ConcurrentHashMap.newKeySet();
        /** Ids of the preventive objectives taken over by the corrective branch. */
        final Set<String> takenOverObjectives = ConcurrentHashMap.newKeySet();
        /** Model ids of the tasks abandoned while they were running. */
        final Set<String> interruptedIds = ConcurrentHashMap.newKeySet();
        /** The running tasks to interrupt: their entries are ignored when a corrective task starts. */
        final List<Node> toInterrupt = Collections.synchronizedList(new ArrayList<>());
        /**
         * Written by each firing that takes something over, so the deferred interruptions use the
         * latest source execution and nominal scope when interruptNow reaches the services.
         */
        Execution source;
        Node nominalScope;
        /** Corrective head function -> the kept MOVE of its actor. */
        final Map<String, Node> movesToHeads = new ConcurrentHashMap<>();
    }

    /**
     * Keyed by the top execution name: every execution under the same top shares one Takeover, and
     * several corrective firings in that top add up in it.
     */
    private static final Map<String, Takeover> TAKEOVERS = new ConcurrentHashMap<>();

    /**
     * skip and abandonedWhileRunning are instance methods, yet all the state they use is static,
     * so every caller goes through this single instance.
     */
    private static final PreventiveTakeover INSTANCE = new PreventiveTakeover();

    public static PreventiveTakeover getInstance() {
        return INSTANCE;
    }

    private PreventiveTakeover() {
    }

    /**
     * Comment and monitoring content for a task marked done because its model carries a non-blank
     * "Done In Solution".
     */
    public static final String DONE_IN_SOLUTION_REPLACED = "Already done in the solution it replaces";

    /**
     * Called when a corrective branch fires instead of the nominal scope: the
     * nominal tasks taken over are abandoned (the running ones are interrupted
     * when a corrective task starts), the moves leading to a corrective branch
     * head are kept, and the preventive objectives are marked replaced.
     */
    public static void onCorrectiveFired(Execution sourceExecution, Node nominalScope, Node correctiveScope) {
        // Any exception is logged as a warning; whatever was already stored in the Takeover before
        // the failure stays in place.
        try {
            Execution top = sourceExecution.getTopParent();
            List<Node> nominalTasks = tasksOf(nominalScope);
            List<Node> correctiveTasks = tasksOf(correctiveScope);
            // A task also found under the corrective scope is removed from the nominal list, so a
            // task shared by both scopes is never abandoned.
            nominalTasks.removeAll(correctiveTasks);
            // Functions realised by the corrective branch, its heads excluded.
            Set<String> correctiveFunctions = new HashSet<>();
            for (Node task : correctiveTasks) {
                if (isBranchHead(task.getModel())) {
                    continue;
                }
                String function = functionOf(task.getModel());
                if (function != null) {
                    correctiveFunctions.add(function);
                }
            }
            // First criterion: the objectives of every non-move nominal task whose function is
            // also realised by a non-head corrective task. Example: nominal task A realises
            // function F with objective O1, and a corrective task also realises F, so O1 is taken
            // over.
            Set<String> preventiveObjectives = new LinkedHashSet<>();
            for (Node task : nominalTasks) {
                if (correctiveFunctions.contains(functionOf(task.getModel())) && !isMove(task.getModel())) {
                    preventiveObjectives.addAll(ObjectiveTaskGraph.objectivesOf(task.getModel()).keySet());
                }
            }
            // Objectives of the non-head corrective tasks: they drive the risk query below and
            // give the names written in "replaced by".
            Set<String> correctiveObjectives = new LinkedHashSet<>();
            for (Node task : correctiveTasks) {
                if (!isBranchHead(task.getModel())) {
                    correctiveObjectives.addAll(ObjectiveTaskGraph.objectivesOf(task.getModel()).keySet());
                }
            }
            // The nominal objectives preventing the risks treated by the corrective branch.
            Set<String> causal = preventiveObjectivesOfTheRisks(sourceExecution, nominalScope, correctiveObjectives);
            // Only the causal objectives carried by some nominal task are added; other objectives
            // returned by the query are ignored.
            for (Node task : nominalTasks) {
                for (String objective : ObjectiveTaskGraph.objectivesOf(task.getModel()).keySet()) {
                    if (causal.contains(objective)) {
                        preventiveObjectives.add(objective);
                    }
                }
            }
            // An objective found on both sides is kept as preventive only, so it never appears
            // among its own replacements.
            correctiveObjectives.removeAll(preventiveObjectives);
            // The Takeover is created even when nothing is taken over, so twins and corrective ids
            // are still recorded for skip.
            Takeover takeover = TAKEOVERS.computeIfAbsent(top.getName(), k -> new Takeover());
            for (Node task : nominalTasks) {
                String function = functionOf(task.getModel());
                if (function != null) {
                    takeover.preventiveByFunction.putIfAbsent(function, task);
                }
            }
            for (Node task : correctiveTasks) {
                takeover.correctiveTaskIds.add(task.getModel().getId());
            }
            // Returning here abandons nothing and leaves takenOverObjectives unchanged.
            // preventiveByFunction and correctiveTaskIds are already filled, so corrective tasks
            // can still wait for and be marked done from a twin.
            if (preventiveObjectives.isEmpty()) {
                LOG.info("[TAKEOVER] {} : nothing to take over for the corrective branch {} (no function shared, no risk prevented), the nominal scope goes on",
                        nominalScope.getName(), correctiveScope.getName());
                return;
            }
            takeover.takenOverObjectives.addAll(preventiveObjectives);
            // Functions of the corrective branch heads; a nominal move leading to a task of one of
            // these functions is kept for that head.
            Set<String> headFunctions = new HashSet<>();
            for (Node task : correctiveTasks) {
                if (isBranchHead(task.getModel()) && functionOf(task.getModel()) != null) {
                    headFunctions.add(functionOf(task.getModel()));
                }
            }
            List<Node> abandoned = new ArrayList<>();
            List<Node> interrupted = new ArrayList<>();
            // The moves come last: they are abandoned according to the tasks they lead to.
            List<Node> ordered = new ArrayList<>(nominalTasks);
            // Booleans sort false before true, so every non-move task is decided first and its id
            // is already in abandonedIds when each move checks its next tasks. The sort is stable,
            // so moves keep their list order among themselves.
            ordered.sort(Comparator.comparing(task -> isMove(task.getModel())));
            for (Node task : ordered) {
                boolean preventive;
                if (isMove(task.getModel())) {
                    List<Node> next = nextTasks(task);
                    // The first next task whose function belongs to a head. The move is recorded
                    // under that function, replacing any move recorded earlier for it, and is
                    // never abandoned.
                    Node toHead = next.stream().filter(n -> headFunctions.contains(functionOf(n.getModel())))
                            .findFirst().orElse(null);
                    if (toHead != null) {
                        takeover.movesToHeads.put(functionOf(toHead.getModel()), task);
                        continue;
                    }
                    // A move with no next task is never abandoned. Example: move M leads to T1 and
                    // T2; if both are abandoned, M is abandoned, and if T2 survives, M is played.
                    preventive = !next.isEmpty()
                            && next.stream().allMatch(n -> takeover.abandonedIds.contains(n.getModel().getId()));
                } else {
                    // A non-move task is taken over as soon as any one of its objectives is among
                    // the taken-over objectives.
                    preventive = ObjectiveTaskGraph.objectivesOf(task.getModel()).keySet().stream()
                            .anyMatch(preventiveObjectives::contains);
                }
                if (!preventive) {
                    continue;
                }
                // Null when the node has no behaviour; a null status is handled like INACTIVE, so
                // the task is abandoned.
                AbstractBehaviour.Status status = statusOf(sourceExecution, task);
                // A task already started or ended is not abandoned. Only a STARTED task whose
                // function the corrective branch does not redo is interrupted: it is recorded in
                // both sets, and its entries are updated later by interruptNow.
                if (status != null && status != AbstractBehaviour.Status.INACTIVE) {
                    // Already reached: only a running task not redone by the corrective branch is interrupted.
                    if (status == AbstractBehaviour.Status.STARTED
                            && !correctiveFunctions.contains(functionOf(task.getModel()))) {
                        takeover.abandonedIds.add(task.getModel().getId());
                        takeover.interruptedIds.add(task.getModel().getId());
                        interrupted.add(task);
                    }
                    continue;
                }
                takeover.abandonedIds.add(task.getModel().getId());
                abandoned.add(task);
            }
            LOG.info("[TAKEOVER] {} : the corrective branch {} takes over the preventive objective(s) {}; abandoned: {}; interrupted: {}; moves kept: {}",
                    nominalScope.getName(), correctiveScope.getName(), preventiveObjectives,
                    abandoned.stream().map(Node::getName).toList(), interrupted.stream().map(Node::getName).toList(),
                    takeover.movesToHeads.values().stream().map(Node::getName).toList());
            // Stored only once something is taken over, for interruptNow to use when a corrective
            // task starts.
            takeover.source = sourceExecution;
            takeover.nominalScope = nominalScope;
            takeover.toInterrupt.addAll(interrupted);
            // Interrupted tasks are reported to the skipped-task registry with the not-yet-reached
            // ones, but their to-do and monitoring updates are left to interruptNow.
            abandoned.addAll(interrupted);
            // The process node's name serves as the process instance id for the registry and the
            // listener; it is null when the scope has no process.
            String processInstanceId = nominalScope.getProcess() != null ? nominalScope.getProcess().getName() : null;
            ObjectiveTaskGraph.registerSkippedTasks(processInstanceId, abandoned);
            ObjectiveTaskGraph.SkippedTasksListener listener = ObjectiveTaskGraph.getListener();
            // The listener is only notified when at least one task was abandoned or interrupted.
            if (listener != null && !abandoned.isEmpty()) {
                String[] collabAndKs = SequenceFlowConditionEvaluator.resolveCollaborationAndKnowledgeSpace(nominalScope);
                listener.onTasksSkipped(processInstanceId, collabAndKs[0], collabAndKs[1]);
            }
            // Tasks not yet reached get their to-do entry ignored and an "Ignored task" monitoring
            // exchange right away.
            for (Node task : abandoned) {
                if (!interrupted.contains(task)) {
                    updateHumanTask(sourceExecution, task, null, true);
                    saveExchange(sourceExecution, task, IGNORED_TASK, nominalScope);
                }
            }
            // Governance is updated last. A failure there is caught inside markReplaced and does
            // not undo the abandonments already recorded.
            markReplaced(sourceExecution, nominalScope, preventiveObjectives, correctiveObjectives);
        } catch (Exception e) {
            LOG.warn("[TAKEOVER] {} : the corrective branch {} could not take over the preventive one",
                    nominalScope.getName(), correctiveScope.getName(), e);
        }
    }

    /**
     * "From what was done": every task carrying a "Done In Solution" property
     * is marked DONE when it is encountered. Otherwise the abandoned tasks are
     * not played, and a corrective task whose preventive twin of the same
     * function ENDED is marked done.
     */
    @Override
    public boolean skip(Execution execution, Node taskNode) throws Exception {
        // Returning true tells the engine not to play the task; false lets it run normally.
        GJaxbNode model = taskNode.getModel();
        // Checked before any takeover rule, and whether or not a corrective branch fired: a
        // non-blank "Done In Solution" always marks the task done and skips it.
        GJaxbProperty doneIn = model != null ? GenericModelHelper.findProperty("Done In Solution", model.getProperty()) : null;
        if (doneIn != null && doneIn.getValue() != null && !doneIn.getValue().isBlank()) {
            LOG.info("[FROM-WHAT-WAS-DONE] {} : done in the solution replaced ({}), marked done", taskNode.getName(), doneIn.getValue());
            markDoneAsModel(execution, taskNode);
            saveExchange(execution, taskNode, DONE_IN_SOLUTION_REPLACED, taskNode);
            return true;
        }
        // Null when no corrective branch fired in this top execution, or after forget.
        Takeover takeover = TAKEOVERS.get(execution.getTopParent().getName());
        // The first corrective task to reach here flushes the pending interruptions; toInterrupt
        // is then empty, so later corrective tasks find nothing to flush.
        if (takeover != null && model != null && model.getId() != null && takeover.correctiveTaskIds.contains(model.getId())) {
            interruptNow(takeover);
        }
        // The corrective task of a branch head waits for its preventive twin to end.
        if (isBranchHead(model)) {
            return waitAsBranchHead(execution, taskNode, takeover);
        }
        if (takeover == null || model == null || model.getId() == null) {
            return false;
        }
        // Interrupted tasks are in this set too, so a task abandoned while running is not replayed
        // if it reaches skip again.
        if (takeover.abandonedIds.contains(model.getId())) {
            LOG.info("[TAKEOVER] {} : abandoned, not played", taskNode.getName());
            return true;
        }
        // Corrective task: if the preventive twin of the same function ENDED,
        // the action is already done.
        if (takeover.correctiveTaskIds.contains(model.getId())) {
            String function = functionOf(model);
            Node twin = function != null ? takeover.preventiveByFunction.get(function) : null;
            // With no twin, with the task as its own twin, or with an abandoned twin, the
            // corrective task simply runs.
            if (twin == null || twin == taskNode || model.getId().equals(twin.getModel().getId())
                    || takeover.abandonedIds.contains(twin.getModel().getId())) {
                return false;
            }
            // The preventive twin may still be running: wait for it to be over.
            AbstractBehaviour.Status twinStatus = statusOf(execution, twin);
            while (twinStatus == AbstractBehaviour.Status.STARTED) {
                // Stops waiting once the process can no longer end the twin, and lets the
                // corrective task run.
                if (over(execution)) {
                    return false;
                }
                Thread.sleep(WAIT_POLLING_MS);
                twinStatus = statusOf(execution, twin);
            }
            // Only an ENDED twin marks the task done. Example: the twin was never reached
            // (INACTIVE), so the corrective task plays.
            if (twinStatus != AbstractBehaviour.Status.ENDED) {
                return false;
            }
            LOG.info("[TAKEOVER] {} : already done by the preventive procedure ({}), marked done", taskNode.getName(), twin.getName());
            // The to-do entry copies the twin's start and end dates when the twin's entry holds
            // them.
            updateHumanTask(execution, taskNode, twin.getModel(), false);
            saveExchange(execution, taskNode, DONE_BY_PREVENTIVE, taskNode);
            return true;
        }
        return false;
    }

    /**
     * Consumes the interruption of a task abandoned while it was running and
     * tells whether the task was such an interrupted one.
     */
    public boolean abandonedWhileRunning(Execution execution, Node taskNode) {
        Takeover takeover = TAKEOVERS.get(execution.getTopParent().getName());
        GJaxbNode model = taskNode.getModel();
        // remove makes the answer one-shot: a second call for the same task returns false.
        if (takeover != null && model != null && model.getId() != null && takeover.interruptedIds.remove(model.getId())) {
            LOG.info("[TAKEOVER] {} : interrupted while running, the corrective procedure does not do it", taskNode.getName());
            return true;
        }
        return false;
    }

    /**
     * Called at a corrective task start: every preventive task still waiting
     * to be interrupted gets its human-task entry ignored and its monitoring
     * entry saved as ignored.
     */
    private static void interruptNow(Takeover takeover) {
        List<Node> tasks;
        // Copy and clear under the list's lock, so concurrent corrective starts flush each
        // interrupted task at most once; the service calls then run outside the lock.
        synchronized (takeover.toInterrupt) {
            tasks = new ArrayList<>(takeover.toInterrupt);
            takeover.toInterrupt.clear();
        }
        for (Node task : tasks) {
            // Uses the execution and scope stored at the firing, not those of the corrective task
            // that triggered the flush.
            updateHumanTask(takeover.source, task, null, true);
            saveExchange(takeover.source, task, IGNORED_TASK, takeover.nominalScope);
        }
    }

    /** The first tasks reached from a task, through the non-task nodes. */
    private static List<Node> nextTasks(Node task) {
        // Breadth-first walk over the outgoing transitions. It stops at each Task node, crosses
        // the other nodes, skips null targets, and uses the visited set to survive loops. The
        // result is empty when no path reaches a task.
        List<Node> next = new ArrayList<>();
        Set<Node> visited = new HashSet<>();
        List<Node> todo = new ArrayList<>();
        for (Transition out : task.getOutgoingTransitions()) {
            todo.add(out.getOutgoingNode());
        }
        while (!todo.isEmpty()) {
            // remove(0) takes the oldest entry, so the nearest tasks are found first and listed
            // first.
            Node node = todo.remove(0);
            if (node == null || !visited.add(node)) {
                continue;
            }
            if (node.getModel() != null && node.getModel().getType() != null
                    && "Task".equals(node.getModel().getType().getLocalPart())) {
                next.add(node);
                continue;
            }
            for (Transition out : node.getOutgoingTransitions()) {
                todo.add(out.getOutgoingNode());
            }
        }
        return next;
    }

    /**
     * The corrective task of a branch head: waits for its preventive twin to
     * END (or for the kept move of its actor), then is marked done.
     */
    private static boolean waitAsBranchHead(Execution execution, Node taskNode, Takeover takeover) throws Exception {
        String function = functionOf(taskNode.getModel());
        // With no takeover or no function there is no twin, and the head is skipped without any
        // to-do update.
        Node twin = takeover != null && function != null ? takeover.preventiveByFunction.get(function) : null;
        if (twin == null) {
            LOG.info("[TAKEOVER] {} : branch head without a twin to wait for, not played", taskNode.getName());
            return true;
        }
        // When a move of the same actor (same function) is KEPT in the
        // preventive branch, it is waited for instead of the twin.
        Node move = takeover.movesToHeads.get(functionOf(taskNode.getModel()));
        // The kept move stands in for the twin only when the twin is abandoned or the move is
        // itself the twin.
        if (move != null && (takeover.abandonedIds.contains(twin.getModel().getId()) || move == twin)) {
            AbstractBehaviour.Status status = statusOf(execution, move);
            // Waits until the move ENDS or the process is over; unlike the twin wait below, this
            // one does not check abandonment.
            while (status != AbstractBehaviour.Status.ENDED && !over(execution)) {
                Thread.sleep(WAIT_POLLING_MS);
                status = statusOf(execution, move);
            }
            LOG.info("[TAKEOVER] {} : branch head, the move {} of its actor is over ({}), the branch goes on",
                    taskNode.getName(), move.getName(), status);
            // Marked done only when the move really ended. When the process ends first, the head
            // is still not played, but its entry is left as is.
            if (status == AbstractBehaviour.Status.ENDED) {
                updateHumanTask(execution, taskNode, move.getModel(), false);
                saveExchange(execution, taskNode, DONE_BY_PREVENTIVE, taskNode);
            }
            return true;
        }
        // A non-move twin whose objectives are all taken over belongs to the abandoned procedure,
        // so the head is neither waited for nor played. A twin with no objective never matches
        // here.
        Set<String> objectives = ObjectiveTaskGraph.objectivesOf(twin.getModel()).keySet();
        if (!isMove(twin.getModel()) && !objectives.isEmpty() && takeover.takenOverObjectives.containsAll(objectives)) {
            LOG.info("[TAKEOVER] {} : branch head, its twin {} belongs to the preventive procedure taken over, not waited",
                    taskNode.getName(), twin.getName());
            return true;
        }
        AbstractBehaviour.Status status = statusOf(execution, twin);
        // Waits while the twin is not ENDED, including a null or INACTIVE status. It stops when
        // the process is over or a later firing abandons the twin.
        while (status != AbstractBehaviour.Status.ENDED) {
            if (over(execution) || takeover.abandonedIds.contains(twin.getModel().getId())) {
                LOG.info("[TAKEOVER] {} : branch head, its twin {} {}, not played", taskNode.getName(), twin.getName(),
                        over(execution) ? "will not end (the process is over)" : "is abandoned");
                return true;
            }
            Thread.sleep(WAIT_POLLING_MS);
            status = statusOf(execution, twin);
        }
        LOG.info("[TAKEOVER] {} : branch head, its twin {} has ended, the branch goes on", taskNode.getName(), twin.getName());
        updateHumanTask(execution, taskNode, twin.getModel(), false);
        saveExchange(execution, taskNode, DONE_BY_PREVENTIVE, taskNode);
        return true;
    }

    /** True when the process is over and this task has no chance of ending anymore. */
    private static boolean over(Execution execution) {
        // Only ENDED, CRASHED and STOPPED count; any other top status means the process can still
        // end the task.
        Execution.Status topStatus = execution.getTopParent().getStatus();
        if (topStatus == Execution.Status.ENDED) {
            // The top is over: it is only final when no execution outside this one's ancestry still runs.
            Set<Execution> mine = new HashSet<>();
            // Collects this execution and all its ancestors breadth-first through getParents; add
            // returning false prevents revisiting shared parents.
            List<Execution> next = new ArrayList<>(List.of(execution));
            while (!next.isEmpty()) {
                Execution e = next.remove(0);
                if (mine.add(e)) {
                    next.addAll(e.getParents());
                }
            }
            // An ENDED top is final only when no STARTED execution under it lies outside this
            // execution's line of ancestors.
            return Arrays.stream(execution.getTopParent().getAllChildExecutionsRecursively())
                    .noneMatch(child -> !mine.contains(child) && Execution.Status.STARTED.equals(child.getStatus()));
        }
        return topStatus == Execution.Status.CRASHED || topStatus == Execution.Status.STOPPED;
    }

    /** Drops the takeover state of a top execution. */
    public static void forget(String topExecutionName) {
        // A null name is ignored. After removal, skip finds no takeover for that top, and its
        // tasks are played normally apart from "Done In Solution".
        if (topExecutionName != null) {
            TAKEOVERS.remove(topExecutionName);
        }
    }

    private static AbstractBehaviour.Status statusOf(Execution execution, Node task) {
        // Null when the task node has no behaviour; callers treat null as not ENDED and not
        // STARTED.
        return task.getBehaviour() != null ? execution.getActivityStatus(task.getBehaviour()) : null;
    }

    /** The task nodes under a scope, searched recursively through its sub-scopes. */
    static List<Node> tasksOf(Node scope) {
        List<Node> tasks = new ArrayList<>();
        collect(scope, tasks, new HashSet<>());
        return tasks;
    }

    /**
     * A node with children is taken as a scope and descended into, and is never collected itself
     * even if its type is Task. A leaf is collected only with a non-null id and the type local
     * part "Task". The visited set stops a scope from being walked twice.
     */
    private static void collect(Node scope, List<Node> tasks, Set<Node> visited) {
        if (scope == null || !visited.add(scope)) {
            return;
        }
        // Iterates over a snapshot of the child nodes rather than the live map.
        for (Node node : new ArrayList<>(scope.childNodes.values())) {
            if (!node.childNodes.isEmpty()) {
                collect(node, tasks, visited);
            } else if (node.getModel() != null && node.getModel().getId() != null
                    && node.getModel().getType() != null && "Task".equals(node.getModel().getType().getLocalPart())) {
                tasks.add(node);
            }
        }
    }

    /** True when the task was created by a "Move" function. */
    static boolean isMove(GJaxbNode task) {
        if (task == null || task.getBrokenEdges() == null) {
            return false;
        }
        // Only the first Created_By broken edge decides, and its "function name" property must
        // equal "Move" exactly.
        for (GJaxbNode.BrokenEdges.BrokenEdge be : task.getBrokenEdges().getBrokenEdge()) {
            if (be.getEdge() != null && GenericModelHelper.collab("Created_By")
                    .equals(be.getEdge().getType())) {
                GJaxbProperty name = GenericModelHelper.findProperty("function name", be.getEdge().getProperty());
                return name != null && "Move".equals(name.getValue());
            }
        }
        return false;
    }

    /** The entry task of a cut branch ("branch head" property set to true). */
    public static boolean isBranchHead(GJaxbNode task) {
        GJaxbProperty head = task != null ? GenericModelHelper.findProperty(BRANCH_HEAD, task.getProperty()) : null;
        return head != null && "true".equals(head.getValue());
    }

    /** The function (targetId - an id, not the name) a task realises. */
    static String functionOf(GJaxbNode task) {
        if (task == null || task.getBrokenEdges() == null) {
            return null;
        }
        // The target id of the first Created_By broken edge, the same edge isMove inspects; null
        // when no such edge exists.
        for (GJaxbNode.BrokenEdges.BrokenEdge be : task.getBrokenEdges().getBrokenEdge()) {
            if (be.getEdge() != null && GenericModelHelper.collab("Created_By")
                    .equals(be.getEdge().getType())) {
                return be.getTargetId();
            }
        }
        return null;
    }

    private static void updateHumanTask(Execution execution, Node taskNode, GJaxbNode twinModel, boolean abandon) {
        GJaxbNode taskModel = taskNode.getModel();
        try {
            // Without a deployed to-do entry id, nothing is updated and no service is contacted.
            Object deployedTaskId = taskModel.getUserData("mongoTaskId");
            Humantask humantask = deployedTaskId != null ? humantask(execution) : null;
            if (humantask == null) {
                return;
            }
            GJaxbTask task = getTask(humantask, deployedTaskId.toString());
            if (task == null || task.getNode() == null) {
                return;
            }
            List<GJaxbProperty> props = task.getNode().getProperty();
            if (abandon) {
                // Abandon: the entry is flagged Ignored with the takeover comment, and its dates
                // and achievement are left untouched.
                GenericModelHelper.findProperty("Ignored", props, true).setValue("true");
                GenericModelHelper.findProperty("Comment", props, true).setValue(IGNORED_MESSAGE);
            } else {
                // The preventive twin ENDED: the entry is marked done, with the
                // dates of the twin when known.
                String start = null, end = null;
                // The dates come from the twin's own to-do entry. Example: the twin entry has a
                // start but no end, so the start is copied and the end is set to now.
                Object twinTaskId = twinModel != null ? twinModel.getUserData("mongoTaskId") : null;
                GJaxbTask twin = twinTaskId != null ? getTask(humantask, twinTaskId.toString()) : null;
                if (twin != null && twin.getNode() != null) {
                    GJaxbProperty s = GenericModelHelper.findProperty("start", twin.getNode().getProperty());
                    GJaxbProperty e = GenericModelHelper.findProperty("end", twin.getNode().getProperty());
                    start = s != null ? s.getValue() : null;
                    end = e != null ? e.getValue() : null;
                }
                // Time from the use-case clock for this node, used for any date the twin does not
                // provide.
                String now = LocalDateTimeHelper.isoString(PrioUseCaseClock.now(taskNode));
                GenericModelHelper.findProperty("start", props, true).setValue(start != null ? start : now);
                GenericModelHelper.findProperty("end", props, true).setValue(end != null ? end : now);
                GenericModelHelper.findProperty("Acceptance", props, true).setValue("ACCEPT");
                GenericModelHelper.findProperty("Achieved", props, true).setValue("DONE");
                GenericModelHelper.findProperty("Comment", props, true).setValue(DONE_BY_PREVENTIVE);
            }

            GJaxbUpdateTask update = new GJaxbUpdateTask();
            update.setDeployedTaskId(deployedTaskId.toString());
            update.setTask(task);
            // The collaboration and knowledge-space names are set only when the use case of the
            // node resolves.
            String[] useCase = PrioUseCaseClock.useCase(taskNode);
            if (useCase != null) {
                update.setCollaborationName(useCase[0]);
                update.setKnowledgeSpaceName(useCase[1]);
            }
            humantask.updateTask(update);
        } catch (Exception e) {
            LOG.warn("[TAKEOVER] {} : to-do list entry not updated", GenericModelHelper.getName(taskModel), e);
        }
    }

    /**
     * "From what was done": the entry reports what was done in the replaced
     * solution - the model's dates (or now), DONE, ACCEPT - and the actors
     * listed in "Done By" replace the ones assigned.
     */
    private static void markDoneAsModel(Execution execution, Node taskNode) {
        GJaxbNode taskModel = taskNode.getModel();
        try {
            Object deployedTaskId = taskModel.getUserData("mongoTaskId");
            Humantask humantask = deployedTaskId != null ? humantask(execution) : null;
            if (humantask == null) {
                return;
            }
            GJaxbTask task = getTask(humantask, deployedTaskId.toString());
            if (task == null || task.getNode() == null) {
                return;
            }
            List<GJaxbProperty> props = task.getNode().getProperty();
            String now = LocalDateTimeHelper.isoString(PrioUseCaseClock.now(taskNode));
            // The dates come from the task model itself; a missing or blank value falls back to
            // the use-case clock's now.
            GJaxbProperty start = GenericModelHelper.findProperty("start", taskModel.getProperty());
            GJaxbProperty end = GenericModelHelper.findProperty("end", taskModel.getProperty());
            GenericModelHelper.findProperty("start", props, true).setValue(start != null && start.getValue() != null && !start.getValue().isBlank() ? start.getValue() : now);
            GenericModelHelper.findProperty("end", props, true).setValue(end != null && end.getValue() != null && !end.getValue().isBlank() ? end.getValue() : now);
            GenericModelHelper.findProperty("Acceptance", props, true).setValue("ACCEPT");
            GenericModelHelper.findProperty("Achieved", props, true).setValue("DONE");
            GenericModelHelper.findProperty("Comment", props, true).setValue(DONE_IN_SOLUTION_REPLACED);
            // "Done By" is a comma-separated list of actor ids that replaces the assignees only
            // when it is non-blank. Example: "a1, ,a2" gives the assignees a1 and a2, with blank
            // items dropped and the rest stripped.
            GJaxbProperty doneBy = GenericModelHelper.findProperty("Done By", taskModel.getProperty());
            if (doneBy != null && doneBy.getValue() != null && !doneBy.getValue().isBlank()) {
                task.getAssignedToIds().clear();
                for (String actorId : doneBy.getValue().split(",")) {
                    if (!actorId.isBlank()) {
                        task.getAssignedToIds().add(actorId.strip());
                    }
                }
            }
            GJaxbUpdateTask update = new GJaxbUpdateTask();
            update.setDeployedTaskId(deployedTaskId.toString());
            update.setTask(task);
            String[] useCase = PrioUseCaseClock.useCase(taskNode);
            if (useCase != null) {
                update.setCollaborationName(useCase[0]);
                update.setKnowledgeSpaceName(useCase[1]);
            }
            humantask.updateTask(update);
        } catch (Exception e) {
            LOG.warn("[FROM-WHAT-WAS-DONE] {} : to-do list entry not updated", GenericModelHelper.getName(taskModel), e);
        }
    }

    private static GJaxbTask getTask(Humantask humantask, String deployedTaskId) throws Exception {
        GJaxbGetTask get = new GJaxbGetTask();
        get.setDeployedTaskId(deployedTaskId);
        // Null when the service returns no response; callers then skip the update.
        GJaxbGetTaskResponse resp = humantask.getTask(get);
        return resp != null ? resp.getTask() : null;
    }

    private static Humantask humantask(Execution execution) throws Exception {
        // In strict stand-alone mode the local implementation is used. Otherwise a client is built
        // for the "humantask" context address, or null is returned when there is none, which
        // callers treat as nothing to update.
        if (SPIWebServicePrimitives.strictStandAloneMode) {
            return (Humantask) LocalRegistry.getInstance().findWSImplementation(HumantaskSOAPImpl.class);
        }
        Object endpoint = execution.getContext().get("humantask");
        return endpoint != null ? HumanTaskClient.createClient(endpoint.toString()) : null;
    }

    /** Saves an IN and an OUT monitoring exchange for the task, with the given content. */
    public static void saveExchange(Execution execution, Node task, String content, Node processNode) {
        // Nothing is saved unless the "monitoring" context value parses as true and a monitoring
        // server address is set.
        if (execution.getContext().get("monitoring") == null
                || !Boolean.parseBoolean(execution.getContext().get("monitoring").toString())
                || execution.getContext().get("monitoring-server") == null) {
            return;
        }
        try {
            // The current user is read from a JSON header of the top execution's SOAP header; it
            // supplies the collaboration and knowledge-space names of the exchange.
            SOAPHeader header = (SOAPHeader) execution.getTopParent().getContext().get("soapHeader");
            String currentUserJSON = (String) header.getHeaders().get(new QName("http://fr.belmerix.gind/", "currentUser"));
            GJaxbNode currentUser = JSONJAXBContext.getInstance().unmarshall(currentUserJSON, GJaxbNode.class);
            // One id shared by the IN and the OUT exchange, so both directions describe the same
            // IN_OUT exchange.
            String exchangeId = "ex_" + UUID.randomUUID();
            ProcessMonitoringItf monitoring = ProcessMonitoringClient.createClient((String) execution.getContext().get("monitoring-server"));
            for (GJaxbDirectionType direction : new GJaxbDirectionType[]{GJaxbDirectionType.IN, GJaxbDirectionType.OUT}) {
                GJaxbExchange exchange = SOAPMonitoringInterceptor.createExchange(processNode.getProcess() != null ? processNode.getProcess().getName() : null,
                        execution.getTopParent().getName(), exchangeId, (QName) execution.getContext().get("serviceQName"),
                        (String) execution.getContext().get("endpointName"),
                        EVENT_COMMON_FACTORY.createGJaxbServiceInformationEndpointAddress(execution.getContext().get("endpointURL").toString()),
                        GJaxbProcessStatusType.RUNNING, GenericModelHelper.getName(task.getModel()), task.getModel().getId(),
                        GJaxbPatternType.IN_OUT, direction, content,
                        GenericModelHelper.findProperty("currentCollaborationName", currentUser.getProperty()).getValue(),
                        GenericModelHelper.findProperty("currentKnowledgeSpaceName", currentUser.getProperty()).getValue());
                GJaxbUpdateExchange request = new GJaxbUpdateExchange();
                request.setExchange(exchange);
                // The exchange is created on the monitoring side when it does not exist yet.
                request.setCreateIfNotExist(true);
                monitoring.updateExchange(request);
            }
        } catch (Exception e) {
            // Any exception while building or sending, such as a missing header, endpoint URL or
            // user property, is caught here and logged for this task.
            LOG.warn("[TAKEOVER] {} : monitoring exchange not saved", task.getName(), e);
        }
    }

    /**
     * The preventive objectives taken over are marked "replaced by" the names
     * of the corrective objectives, with the time of the replacement.
     */
    private static void markReplaced(Execution execution, Node scope, Set<String> preventiveObjectives, Set<String> correctiveObjectives) {
        // Needs the governance address and both the collaboration and knowledge-space names;
        // otherwise nothing is marked.
        Object governance = execution.getContext() != null ? execution.getContext().get("governance") : null;
        String[] collabAndKs = SequenceFlowConditionEvaluator.resolveCollaborationAndKnowledgeSpace(scope);
        if (governance == null || collabAndKs[0] == null || collabAndKs[1] == null) {
            return;
        }
        try {
            // The service addresses are derived from the governance address by replacing "/gov"
            // with the path of each service.
            CoreGov core = CoreGovClient.createClient(governance.toString().replace("/gov", "/GovCore"));
            ModelsGov models = ModelsGovClient.createClient(governance.toString().replace("/gov", "/GovModels"));

            // Names of the corrective objectives found ACTIVE; ids not found are left out.
            // Example: with two corrective ids and only one found, "replaced by" holds a single
            // name.
            List<String> correctiveNames = new ArrayList<>();
            for (String id : correctiveObjectives) {
                GJaxbNode objective = fieldObjective(core, id, collabAndKs);
                if (objective != null) {
                    correctiveNames.add(GenericModelHelper.getName(objective));
                }
            }
            // A single timestamp is shared by every objective marked in this call.
            String now = LocalDateTimeHelper.isoString(PrioUseCaseClock.now(scope));
            for (String id : preventiveObjectives) {
                GJaxbNode objective = fieldObjective(core, id, collabAndKs);
                if (objective == null) {
                    continue;
                }
                GenericModelHelper.findProperty(REPLACED_BY, objective.getProperty(), true).setValue(String.join(", ", correctiveNames));
                GenericModelHelper.findProperty(REPLACED_AT, objective.getProperty(), true).setValue(now);
                // Each objective is published on its own as a complete-transaction sync model
                // labelled "instance".
                GJaxbGenericModel model = new GJaxbGenericModel();
                model.getNode().add(objective);
                GJaxbPublishSyncModel publish = new GJaxbPublishSyncModel();
                publish.setGenericModel(model);
                publish.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                publish.getSelectedKnowledgeSpace().setCollaborationName(collabAndKs[0]);
                publish.getSelectedKnowledgeSpace().setKnowledgeName(collabAndKs[1]);
                GJaxbPublishOptions options = new GJaxbPublishOptions();
                options.setPublishMode(GJaxbPublishMode.COMPLETE_TRANSACTION);
                options.getLabel().add("instance");
                publish.setPublishOptions(options);
                models.publishSyncModel(publish);
                LOG.info("[TAKEOVER] objective '{}' replaced by {}", GenericModelHelper.getName(objective), correctiveNames);
            }
        } catch (Exception e) {
            // A failure stops the remaining objectives; those published before it stay marked.
            LOG.warn("[TAKEOVER] {} : preventive objectives not marked replaced", scope.getName(), e);
        }
    }

    /**
     * The preventive objectives whose RISK is treated by the corrective
     * objectives: they are taken over even when no function is shared between
     * the two branches.
     */
    private static Set<String> preventiveObjectivesOfTheRisks(Execution execution, Node scope, Set<String> correctiveObjectives) {
        // Stays empty when governance or the collaboration and knowledge-space names are missing.
        Set<String> preventive = new HashSet<>();
        Object governance = execution.getContext() != null ? execution.getContext().get("governance") : null;
        String[] collabAndKs = SequenceFlowConditionEvaluator.resolveCollaborationAndKnowledgeSpace(scope);
        if (governance == null || collabAndKs[0] == null || collabAndKs[1] == null) {
            return preventive;
        }
        try {
            CoreGov core = CoreGovClient.createClient(governance.toString().replace("/gov", "/GovCore"));
            for (String id : correctiveObjectives) {
                // What the corrective objective treats, what creates it, and the
                // objectives preventing that.
                String query = "match (t:" + Neo4JReqConstant.collab("Objective") + " { modelNodeId: '"
                        + Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(id), collabAndKs[0], collabAndKs[1]) + "' })-[:"
                        + Neo4JReqConstant.collab("Treats") + "]->()<-[:" + Neo4JReqConstant.collab("Creates") + "]-()<-[:"
                        + Neo4JReqConstant.collab("Prevents") + "]-(p:" + Neo4JReqConstant.collab("Objective") + ") return distinct p";
                GJaxbGenericModel res = CoreGovClient.singleQuery(core, query, collabAndKs[0], collabAndKs[1]);
                if (res != null) {
                    for (GJaxbNode objective : res.getNode()) {
                        preventive.add(Neo4JId.cleanId(objective.getId()));
                    }
                }
            }
        } catch (Exception e) {
            // A failure keeps what earlier corrective objectives already contributed and returns
            // it.
            LOG.warn("[TAKEOVER] {} : the risks of the corrective objectives could not be read", scope.getName(), e);
        }
        return preventive;
    }

    private static GJaxbNode fieldObjective(CoreGov core, String objectiveId, String[] collabAndKs) throws Exception {
        // Only ACTIVE objective nodes match; when several are returned, the first one is used.
        String query = "match (o:ACTIVE:" + Neo4JReqConstant.collab("Objective") + " { modelNodeId: '"
                + Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(objectiveId), collabAndKs[0], collabAndKs[1]) + "' }) return o";
        GJaxbGenericModel res = CoreGovClient.singleQuery(core, query, collabAndKs[0], collabAndKs[1]);
        return res != null && !res.getNode().isEmpty() ? res.getNode().get(0) : null;
    }
}
