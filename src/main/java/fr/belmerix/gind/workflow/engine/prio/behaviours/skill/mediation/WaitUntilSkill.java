/*
 * Holds a workflow task until a condition expression, evaluated through the governance core, turns
 * true, re-reading it at a fixed interval on the executing thread. execute returns at once when
 * there is no condition or when the run is a simulation. Otherwise it loops until the top-level
 * execution has ended, crashed or stopped, the condition holds, or release has been called for
 * this task after the wait began. The static released counters are shared by all instances and
 * threads. They link outside release calls to the waiting loops by task id, with the collaboration
 * suffix removed.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.ll.interpretor.LLInterpretor;
import fr.belmerix.gind.ll.interpretor.LLInterpretorContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.logger.WFLogger;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.AbstractSkill;
import fr.belmerix.gind.workflow.engine.prio.boundary.ExecutionTaskVariableResolver;
import fr.belmerix.gind.workflow.engine.prio.boundary.SequenceFlowConditionEvaluator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class WaitUntilSkill extends AbstractSkill {

    private static final Logger LOG = LoggerFactory.getLogger(WaitUntilSkill.class.getName());

    public static final String OPERATION = "Wait Until";
    /**
     * Names of properties read from the wait node's model; the polling key is looked up in the
     * execution context instead.
     */
    public static final String WAIT_CONDITION = "Wait Condition";
    public static final String WAIT_POLLING_SECONDS = "Wait Polling (s)";
    public static final String POLLING_INTERVAL_KEY = "waitUntilPollingIntervalMs";

    /**
     * Tâches wait-until marquées terminées à la main : nombre de déblocages,
     * indexé par l'id de la tâche sans son suffixe `_c__...`. Une attente
     * débloquée depuis son début se considère terminée et redonne la main au flux.
     */
    private static final Map<String, AtomicLong> released = new ConcurrentHashMap<>();

    /** Demande le déblocage des attentes en cours de la tâche wait-until identifiée. */
    public static void release(String taskId) {
        if (taskId != null) {
            // Counters only grow and are never removed, so each waiter compares against the value
            // it saw when it started.
            released.computeIfAbsent(key(taskId), k -> new AtomicLong()).incrementAndGet();
        }
    }

    /**
     * Cuts the id at the first '_c__', so 'task1_c__x' gives 'task1'. An id without that marker,
     * or one starting with it at index 0, is kept whole, so release and execute map the same task
     * to one counter.
     */
    private static String key(String taskId) {
        int collaboration = taskId.indexOf("_c__");
        return collaboration > 0 ? taskId.substring(0, collaboration) : taskId;
    }

    @Override
    public void execute() throws Exception {
        Execution execution = getExecution();
        GJaxbNode waitModel = getNode().getModel();
        String name = GenericModelHelper.getName(waitModel);
        GJaxbProperty condition = GenericModelHelper.findProperty(WAIT_CONDITION, waitModel.getProperty());
        if (condition == null || condition.getValue() == null || condition.getValue().isBlank()) {
            WFLogger.log(LOG, Level.WARN, execution, name + ": no " + WAIT_CONDITION + ", nothing to wait for", null);
            return;
        }

        // Simulation runs pass through without waiting.
        if (ScopeBehaviour.getRequest(execution).getExecutionType() == GJaxbExecType.SIMULATION) {
            WFLogger.log(LOG, Level.DEBUG, execution, name + ": simulation, the wait is not observed", null);
            return;
        }

        GJaxbNode heldBack = heldBackTask();
        // Index 0 is the collaboration and index 1 the knowledge space; both are fed to each
        // evaluation context.
        String[] collabAndKs = SequenceFlowConditionEvaluator.resolveCollaborationAndKnowledgeSpace(getNode());
        // Client du GovCore pour l'évaluation de la condition.
        CoreGov core = coreGov(execution);
        long interval = pollingInterval(execution, waitModel);
        AtomicLong releases = released.computeIfAbsent(key(waitModel.getId()), k -> new AtomicLong());
        // Snapshot of the counter, so only releases made after this point end the wait; a release
        // issued before the task started waiting is ignored.
        long waitingSince = releases.get();

        WFLogger.log(LOG, Level.INFO, execution,
                name + ": waiting until (read every " + interval + " ms)\n" + condition.getValue().strip(), null);
        while (true) {
            // Checked first on each pass, so a finished, crashed or stopped process frees this
            // thread within one interval.
            Execution top = execution.getTopParent();
            if (top.getStatus() == Execution.Status.ENDED
                    || top.getStatus() == Execution.Status.CRASHED
                    || top.getStatus() == Execution.Status.STOPPED) {
                WFLogger.log(LOG, Level.INFO, execution, name + ": the process is over, the wait stops", null);
                return;
            }
            boolean satisfied = false;
            try {
                // A fresh context and task variable resolver are built on every pass.
                LLInterpretorContext context = new LLInterpretorContext(collabAndKs[0], collabAndKs[1]);
                context.setTaskVariableResolver(new ExecutionTaskVariableResolver(execution));
                satisfied = new LLInterpretor(core).evaluateConditionExpression(condition.getValue(),
                        waitModel, heldBack, context);
            } catch (Exception e) {
                // Condition pas encore évaluable : on réessaie au prochain cycle.
                LOG.debug("[WAIT-UNTIL] {} : condition not evaluable for now ({}), still waiting", name, e.getMessage());
            }
            // A true condition is tested before a pending release; either one ends the wait by
            // returning normally.
            if (satisfied) {
                WFLogger.log(LOG, Level.INFO, execution, name + ": condition true, the wait ends", null);
                return;
            }
            if (releases.get() > waitingSince) {
                WFLogger.log(LOG, Level.INFO, execution, name + ": marked done in a to-do list, the wait ends", null);
                return;
            }
            // An interrupt makes sleep throw InterruptedException, which leaves execute through
            // its throws clause.
            Thread.sleep(interval);
        }
    }

    /** Le modèle de la première cible de flux sortant du wait qui en porte un. */
    private GJaxbNode heldBackTask() {
        // Returns null when no outgoing target has a GJaxbNode model; the result is passed to the
        // evaluator alongside the wait's own model.
        for (Transition outgoing : getNode().getOutgoingTransitions()) {
            Node next = outgoing.getOutgoingNode();
            if (next != null && next.getModel() instanceof GJaxbNode nextModel) {
                return nextModel;
            }
        }
        return null;
    }

    /**
     * Client du GovCore, à partir de l'adresse de gouvernance du contexte
     * d'exécution. Absente du contexte, ou client impossible à créer : null.
     */
    private CoreGov coreGov(Execution execution) {
        // Tolerates a missing context as well as a missing entry.
        Object governance = execution.getContext() != null ? execution.getContext().get("governance") : null;
        if (governance == null) {
            LOG.warn("[WAIT-UNTIL] no 'governance' endpoint in the execution context: the relation traversals of the condition will fail");
            return null;
        }
        try {
            // …/gov → …/GovCore
            return CoreGovClient.createClient(governance.toString().replace("/gov", "/GovCore"));
        } catch (Exception e) {
            LOG.warn("[WAIT-UNTIL] cannot create the CoreGov client", e);
            return null;
        }
    }

    /**
     * Fréquence de relecture, par ordre de priorité : propriété de contexte
     * d'exécution `waitUntilPollingIntervalMs`, puis propriété de modèle
     * `Wait Polling (s)`, puis 5 s. Plancher à 200 ms.
     */
    private long pollingInterval(Execution execution, GJaxbNode waitModel) {
        // For example, a context value of '100' gives 200 because of the floor, and '1500' gives
        // 1500. A non-integer such as '1.5' is logged and falls through to the model property.
        Object configured = execution.getContext() != null ? execution.getContext().get(POLLING_INTERVAL_KEY) : null;
        if (configured != null) {
            try {
                return Math.max(200L, Long.parseLong(configured.toString()));
            } catch (NumberFormatException e) {
                LOG.warn("[WAIT-UNTIL] {} is not a number: {}", POLLING_INTERVAL_KEY, configured);
            }
        }
        GJaxbProperty polling = GenericModelHelper.findProperty(WAIT_POLLING_SECONDS, waitModel.getProperty());
        if (polling != null && polling.getValue() != null && !polling.getValue().isBlank()) {
            try {
                // '0.5' gives 500 ms, and '0.1' gives 100, which is raised to 200; the cast drops
                // any fraction of a millisecond.
                float seconds = Float.parseFloat(polling.getValue().strip());
                if (seconds > 0) {
                    return Math.max(200L, (long) (seconds * 1000));
                }
            } catch (NumberFormatException e) {
                // Déjà signalé ci-dessous : on retombe sur la fréquence par défaut.
            }
            // Reached for zero, negative or unparsable values; a blank or missing property skips
            // this warning and just uses the default.
            LOG.warn("[WAIT-UNTIL] {} '{}' is not a positive number: {} ms used",
                    WAIT_POLLING_SECONDS, polling.getValue(), DEFAULT_POLLING_INTERVAL_MS);
        }
        return DEFAULT_POLLING_INTERVAL_MS;
    }

    /** Fréquence de relecture de la condition par défaut : 5 s. */
    public static final long DEFAULT_POLLING_INTERVAL_MS = 5000L;
}
