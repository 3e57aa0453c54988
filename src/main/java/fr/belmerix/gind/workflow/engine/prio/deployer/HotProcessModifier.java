/*
 * Applies a requested change set to a process that is already running, in two phases: new nodes
 * and edges taken from a generic model, plus ids to remove. The first phase finds the running
 * process and indexes its nodes by model id and its transitions by name. It then collects every
 * reason to refuse without touching anything, and returns before any change if it found one. The
 * second phase detaches removed flows and then tasks, registers added sub-processes, events and
 * tasks in that order, and wires sequence flows and Event_Flows. Along the way it keeps the
 * process's generic model, its variables and its human task lists in step. Nodes attached this way
 * carry their process model as user data, which processModelOf reads back.
 */
package fr.belmerix.gind.workflow.engine.prio.deployer;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.humantask.GJaxbAddTaskASync;
import fr.belmerix.gind.humantask.GJaxbAddTaskASyncResponse;
import fr.belmerix.gind.humantask.GJaxbRemoveTask;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.engine.Engine;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Scope;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractSimpleBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.EmptyBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.controller.DefaultTransitionController;
import fr.belmerix.gind.workflow.engine.controller.TransitionController;
import fr.belmerix.gind.workflow.engine.prio.behaviours.transitions.SequenceFlowBehaviour;
import fr.belmerix.gind.workflow.engine.prio.boundary.ObjectiveTaskGraph;
import fr.belmerix.gind.workflow.engine.prio.boundary.PreventiveTakeover;
import fr.belmerix.gind.workflow.engine.prio.compiler.PRIOCompiler;
import fr.belmerix.gind.workflow.engine.prio.compiler.UnmarshallCompilerListener;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ****************************************************************************
 * <p>
 * For a process already deployed and running, we authorize adding and removing nodes of a generic model,
 * provided however that each node added is in a sub-process of the process or in a created sub-process,
 * or is a task linked to a task of the process,
 * and that the nodes removed and their attached transitions are not already started.
 * <p>
 *****************************************************************************
 */
public final class HotProcessModifier {

    private static final Logger LOG = LoggerFactory.getLogger(HotProcessModifier.class.getName());

    /**
     * User-data key under which attach stores the process model on each node it adds;
     * processModelOf looks it up first.
     */
    private static final String PROCESS_MODEL = "hotProcessModel";

    /**
     * Outcome of one modify call: descriptions of what was done and reasons for refusal. When
     * refused is not empty, applied is empty because modify returns before the application phase
     * starts.
     */
    public record Result(List<String> applied, List<String> refused) {
        public boolean accepted() {
            return this.refused.isEmpty();
        }
    }

    private HotProcessModifier() {
    }

    /**
     * Process model of a task node: the model it was attached to while running, otherwise the model
     * that embeds the node.
     */
    public static GJaxbGenericModel processModelOf(GJaxbNode task) {
        // The model recorded by attach takes precedence; otherwise the node's top parent is
        // returned if it is a generic model, and null if it is not.
        if (task.getUserData(PROCESS_MODEL) instanceof GJaxbGenericModel model) {
            return model;
        }
        return task.findTopParent() instanceof GJaxbGenericModel model ? model : null;
    }

    /** Applies the received modifications to the running execution of the process */
    public static synchronized Result modify(Engine engine, String processInstanceId, GJaxbGenericModel added,
            List<String> removedIds, String collaborationName, String knowledgeSpaceName) throws Exception {
        List<String> applied = new ArrayList<>();
        List<String> refused = new ArrayList<>();

        // A process matches when its own name, or the name of any of its executions, equals the
        // given id; if several match, the last one seen wins because the loop keeps overwriting.
        // The execution list is copied, so later steps work on a snapshot.
        fr.belmerix.gind.workflow.engine.Process process = null;
        List<Execution> executions = null;
        for (Map.Entry<fr.belmerix.gind.workflow.engine.Process, List<Execution>> e : engine.getRunningExecutions().entrySet()) {
            boolean found = e.getKey().getName().equals(processInstanceId);
            for (Execution exec : e.getValue()) {
                found = found || processInstanceId.equals(exec.getName());
            }
            if (found) {
                process = e.getKey();
                executions = new ArrayList<>(e.getValue());
            }
        }
        // Refused when nothing matched or when the matched process has no execution left.
        if (process == null || executions == null || executions.isEmpty()) {
            refused.add("No running execution of the process " + processInstanceId);
            return new Result(applied, refused);
        }

        // Index of the nodes and transitions of the running process
        Map<String, Node> nodes = new HashMap<>();
        // Nodes are keyed by the id of their model node, the same ids the request uses, and
        // transitions by name, so an id in removedIds can name either.
        Map<String, Transition> transitions = new HashMap<>();
        index(process, nodes, transitions);

        // ---- validation : nothing is created before every request is accepted
        List<GJaxbNode> addedNodes = new ArrayList<>();
        List<GJaxbEdge> addedFlows = new ArrayList<>();
        List<GJaxbEdge> addedEventFlows = new ArrayList<>();
        Map<String, GJaxbEdge> composeOf = new HashMap<>();
        Map<String, GJaxbEdge> plansEdges = new HashMap<>();
        if (added != null) {
            for (GJaxbNode n : added.getNode()) {
                // Nodes already present in the running process are skipped, so resending an
                // existing node neither refuses nor duplicates it.
                if (nodes.containsKey(n.getId())) {
                    continue;
                }
                // Only tasks, sub-processes and start or end events can be added; a node of any
                // other type is a refusal.
                if (TASK.equals(n.getType()) || isScope(n) || isEvent(n)) {
                    addedNodes.add(n);
                } else {
                    refused.add("Cannot be added to a running process: " + GenericModelHelper.getName(n)
                            + " (" + n.getType().getLocalPart() + ")");
                }
            }
            for (GJaxbEdge e : added.getEdge()) {
                // Edges are sorted by type. Compose is keyed by its source, the contained node, so
                // a node's container is composeOf.get(id).getTarget(); Plans is keyed by its
                // target task. Other edge types, and Compose or Plans edges missing the needed
                // end, are ignored, and a later edge with the same key overwrites an earlier one.
                String type = e.getType().getLocalPart();
                if ("Sequence_Flow".equals(type)) {
                    addedFlows.add(e);
                } else if ("Event_Flow".equals(type)) {
                    addedEventFlows.add(e);
                } else if ("Compose".equals(type) && e.getSource() != null && e.getTarget() != null) {
                    composeOf.put(e.getSource().getId(), e);
                } else if ("Plans".equals(type) && e.getTarget() != null) {
                    plansEdges.put(e.getTarget().getId(), e);
                }
            }
        }
        Map<String, GJaxbNode> addedById = new LinkedHashMap<>();
        addedNodes.forEach(n -> addedById.put(n.getId(), n));

        // Each end of a new sequence flow must be either a node added in this request or an
        // existing node that has not started in any execution; a flow missing both ends gets two
        // refusals.
        for (GJaxbEdge flow : addedFlows) {
            for (GJaxbNode end : new GJaxbNode[] { flow.getSource(), flow.getTarget() }) {
                if (end == null) {
                    refused.add("The sequence flow " + flow.getId() + " has no source or no target");
                } else if (!addedById.containsKey(end.getId())) {
                    Node existing = nodes.get(end.getId());
                    if (existing == null) {
                        refused.add("The sequence flow " + flow.getId() + " leads to an unknown node: " + end.getId());
                    } else if (started(existing, executions)) {
                        refused.add("Already started: " + existing.getName()
                                + " (the sequence flow " + flow.getId() + " cannot be added)");
                    }
                }
            }
        }

        // An Event_Flow added must start from the process or one of its tasks and lead to a sub-process added
        for (GJaxbEdge eventFlow : addedEventFlows) {
            // The source is looked up only among running nodes, so a node added in the same
            // request cannot be the source. The process itself skips the ended check; a task is
            // refused once it has ended in some execution.
            Node source = eventFlow.getSource() != null ? nodes.get(eventFlow.getSource().getId()) : null;
            if (source == null || (source != process && (source.getModel() == null || !TASK.equals(source.getModel().getType())))) {
                refused.add("An Event_Flow added must start from the running process itself or from one of its tasks: "
                        + eventFlow.getId());
            } else if (source != process && ended(source, executions)) {
                refused.add("Already over: " + source.getName() + " (the Event_Flow " + eventFlow.getId() + " cannot be added)");
            }
            // Checked independently of the source, so one Event_Flow can collect two refusals.
            if (eventFlow.getTarget() == null || !addedById.containsKey(eventFlow.getTarget().getId())
                    || !isScope(addedById.get(eventFlow.getTarget().getId()))) {
                refused.add("An Event_Flow added must lead to a sub-process added: " + eventFlow.getId());
            }
        }

        for (GJaxbNode n : addedNodes) {
            GJaxbEdge compose = composeOf.get(n.getId());
            // placed holds when the Compose target is an existing Scope or a sub-process added in
            // this request.
            String container = compose != null ? compose.getTarget().getId() : null;
            boolean placed = container != null && (nodes.get(container) instanceof Scope
                    || (addedById.containsKey(container) && isScope(addedById.get(container))));
            // a sub-process added is placed once its containers lead to a scope of the process, not in a loop of sub-processes added
            String up = container;
            // For a sub-process whose container is also added, the walk climbs Compose edges
            // through added containers until it reaches an id that was not added; the counter caps
            // the climb at the number of added nodes, so a cycle ends unplaced. Example with
            // sub-processes A in B and B in A, both added: i=0 moves up to A, i=1 moves up to B,
            // i=2 fails 2 < 2 and A is refused.
            for (int i = 0; placed && isScope(n) && addedById.containsKey(up); i++) {
                placed = i < addedById.size() && composeOf.containsKey(up);
                up = placed ? composeOf.get(up).getTarget().getId() : up;
            }
            // A node without a valid container is still accepted when it is a task linked by a new
            // sequence flow to a running node, so events and sub-processes always need a
            // container. A task with a Compose edge to something that is not a sub-process is
            // refused even if it has such a neighbour.
            if (!placed && !(TASK.equals(n.getType()) && neighbourOf(n, addedFlows, nodes) != null)) {
                refused.add("The " + n.getType().getLocalPart() + " added " + GenericModelHelper.getName(n)
                        + " is in no sub-process and linked to no task of the process");
            } else if (!placed && compose != null) {
                refused.add("The " + n.getType().getLocalPart() + " added " + GenericModelHelper.getName(n)
                        + " is composed into " + container + ", which is no sub-process of the process");
            }
            if (TASK.equals(n.getType())) {
                try {
                    // The behaviour is built here only as a check; the application phase builds it
                    // again for the node it creates.
                    if (UnmarshallCompilerListener.createTaskBehaviour(n) == null) {
                        refused.add("No behaviour for the task " + GenericModelHelper.getName(n));
                    }
                } catch (Exception ex) {
                    refused.add(GenericModelHelper.getName(n) + ": " + ex.getMessage());
                }
            }
        }

        List<Transition> removedFlows = new ArrayList<>();
        List<Node> removedTasks = new ArrayList<>();
        // Each id is tried first as a transition name, then as a node model id; a null list means
        // nothing to remove.
        for (String id : removedIds != null ? removedIds : List.<String> of()) {
            Transition t = transitions.get(id);
            Node n = nodes.get(id);
            if (t != null) {
                // A flow can be removed only while neither of its ends has started in any
                // execution.
                for (Node end : new Node[] { t.getIncomingNode(), t.getOutgoingNode() }) {
                    if (end != null && started(end, executions)) {
                        refused.add("Already started: " + end.getName() + " (the sequence flow " + id + " cannot be removed)");
                    }
                }
                removedFlows.add(t);
            } else if (n != null) {
                if (started(n, executions)) {
                    refused.add("Already started: " + n.getName() + " (it cannot be removed)");
                }
                removedTasks.add(n);
            } else {
                refused.add("Unknown in the running process: " + id);
            }
        }
        // Any refusal stops here, before the first change, so a refused request leaves the running
        // process as it was.
        if (!refused.isEmpty()) {
            LOG.warn("[HOT-MODIFY] {} refused: {}", processInstanceId, refused);
            return new Result(applied, refused);
        }

        // ---- application : from here everything is accepted, everything is done
        GJaxbGenericModel processModel = null;
        // The process model is taken from the first indexed node whose model resolves to one, in
        // the index map's iteration order; when none does, only the engine objects change and no
        // generic model is updated.
        for (Node n : nodes.values()) {
            if (n.getModel() != null && processModelOf(n.getModel()) instanceof GJaxbGenericModel top) {
                processModel = top;
                break;
            }
        }

        // the flows of a removed task are removed with it
        for (Node task : removedTasks) {
            // A removed task's incoming and outgoing transitions join the removal list, so they
            // are also detached from the neighbours that stay.
            for (Transition t : task.getIncomingTransitions()) {
                removedFlows.add(t);
            }
            for (Transition t : task.getOutgoingTransitions()) {
                removedFlows.add(t);
            }
        }
        // the flows are removed before the tasks
        for (Transition t : removedFlows) {
            // Each transition is removed by name from both of its ends and from the index, and
            // every model edge with the same id is dropped.
            if (t.getIncomingNode() != null) {
                t.getIncomingNode().removeOutgoingTransitions(t.getName());
            }
            if (t.getOutgoingNode() != null) {
                t.getOutgoingNode().removeIncomingTransitions(t.getName());
            }
            transitions.remove(t.getName());
            if (processModel != null) {
                processModel.getEdge().removeIf(e -> t.getName().equals(e.getId()));
            }
            applied.add("removed flow " + t.getName());
        }
        for (Node task : removedTasks) {
            if (task.getParent() != null) {
                // Removed nodes come from the index, which holds only nodes with a model, so
                // getModel below is not null. The node is taken out of its parent's child map by
                // value.
                task.getParent().childNodes.values().remove(task);
            }
            // The deployed-task entry, when present, supplies the collaboration and knowledge
            // space of the to-do to delete; otherwise the call's arguments are used. The remote
            // task is deleted only if the node carries mongoTaskId, which the task step below sets
            // from the deployment response.
            GJaxbAddTaskASync entry = process.getDeployedTasks().remove(task);
            Object mongoTaskId = task.getModel().getUserData("mongoTaskId");
            if (mongoTaskId != null && engine.getHumanTaskApi() != null) {
                GJaxbRemoveTask remove = new GJaxbRemoveTask();
                remove.setId(mongoTaskId.toString());
                remove.setCollaborationName(entry != null ? entry.getCollaborationName() : collaborationName);
                remove.setKnowledgeSpaceName(entry != null ? entry.getKnowledgeSpaceName() : knowledgeSpaceName);
                engine.getHumanTaskApi().removeTask(remove);
            }
            nodes.remove(task.getModel().getId());
            if (processModel != null) {
                String id = task.getModel().getId();
                processModel.getNode().removeIf(n -> id.equals(n.getId()));
                // Besides the node itself, every model edge touching it is dropped, which also
                // covers Compose and other edges that the flow pass did not match by id.
                processModel.getEdge().removeIf(e -> (e.getSource() != null && id.equals(e.getSource().getId()))
                        || (e.getTarget() != null && id.equals(e.getTarget().getId())));
            }
            applied.add("removed task " + task.getName());
        }

        // This one controller is given to every node created below.
        TransitionController controller = controllerOf(process, nodes);

        // sub-processes first, whatever their order in the request: each one is registered
        // in its container only once the container is itself registered
        List<GJaxbNode> pending = new ArrayList<>(addedNodes.stream().filter(HotProcessModifier::isScope).toList());
        // Each pass registers the first pending sub-process whose container is already a Scope in
        // the index. Example: child C, composed into B, is listed before B, which is composed into
        // a running scope; the first pass picks B and the second picks C. Validation made sure
        // each accepted sub-process has a Compose edge, so composeOf.get is not null here.
        while (!pending.isEmpty()) {
            GJaxbNode next = null;
            for (GJaxbNode sub : pending) {
                if (nodes.get(composeOf.get(sub.getId()).getTarget().getId()) instanceof Scope) {
                    next = sub;
                    break;
                }
            }
            if (next == null) {
                throw new Exception("Sub-processes added in a loop of containers: "
                        + pending.stream().map(GJaxbNode::getId).toList());
            }
            pending.remove(next);
            Scope parent = (Scope) nodes.get(composeOf.get(next.getId()).getTarget().getId());
            // The scope is named after the model node's name and id and shares the process's
            // expression evaluator; once put into nodes it can serve as the container for later
            // passes.
            Scope scope = engine.getProcessFactory().createScope(null,
                    GenericModelHelper.getName(next) + "_" + next.getId(),
                    ((ScopeBehaviour) process.getBehaviour()).getExpressionEvaluator());
            scope.getBehaviour().setTransitionController(controller);
            scope.setModel(next);
            scope.setParent(parent);
            nodes.put(next.getId(), scope);
            if (processModel != null) {
                attach(processModel, next, composeOf.get(next.getId()), null);
            }
            applied.add("added sub-process " + scope.getName());
        }

        // event nodes
        for (GJaxbNode event : addedNodes.stream().filter(HotProcessModifier::isEvent).toList()) {
            // Validation accepted events only with a Compose edge, and their container is
            // registered by now, either as a running scope or as a sub-process from the loop
            // above.
            Scope parent = (Scope) nodes.get(composeOf.get(event.getId()).getTarget().getId());
            boolean start = "Start_Event".equals(event.getType().getLocalPart());
            EmptyBehaviour behaviour = new EmptyBehaviour();
            behaviour.setTransitionController(controller);
            Node node = new Node(parent, (start ? "StartEvent_" : "EndEvent_") + event.getId(), behaviour);
            node.setModel(event);
            node.setParent(parent);
            nodes.put(event.getId(), node);
            if (start) {
                // a start event is reached through an initial transition of its container
                Transition init = new Transition(parent, "defaultInitialTranstionOnStartEvent_For_" + node.getName(),
                        null, node, new SequenceFlowBehaviour());
                node.addIncomingTransitions(init);
                ((ScopeBehaviour) parent.getBehaviour()).addInitialTransition(init);
            } else {
                // an end event gets an outgoing transition without target
                node.addOutgoingTransitions(new Transition(parent, "defaultEndedTranstionOnEndEvent_For_" + node.getName(),
                        node, null, new SequenceFlowBehaviour()));
            }
            if (processModel != null) {
                attach(processModel, event, composeOf.get(event.getId()), null);
            }
            applied.add("added event " + node.getName());
        }

        // tasks
        for (GJaxbNode task : addedNodes.stream().filter(n -> TASK.equals(n.getType())).toList()) {
            // Validation accepted a task without Compose only when it was linked to a running
            // node, so neighbourOf returns a node on this path. Since the index now also holds the
            // nodes registered above, the first match in flow order is used, and the task joins
            // that neighbour's parent.
            GJaxbEdge compose = composeOf.get(task.getId());
            Node neighbour = compose == null ? neighbourOf(task, addedFlows, nodes) : null;
            Scope scope = compose != null ? (Scope) nodes.get(compose.getTarget().getId())
                    : neighbour.getParent();

            AbstractSimpleBehaviour behaviour = UnmarshallCompilerListener.createTaskBehaviour(task);
            behaviour.setTransitionController(controller);
            Node node = new Node(scope, GenericModelHelper.getName(task) + "_" + task.getId(), behaviour);
            node.setModel(task);
            node.setParent(scope);
            nodes.put(task.getId(), node);
            if (processModel != null) {
                attach(processModel, task, compose, neighbour != null ? neighbour.getModel() : null);
            }

            // the task variables are declared on the process and initialized
            // in every execution that does not have them yet
            String friendly = RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(task));
            // Each added task gets two process variables, the regex-friendly task name followed by
            // __inputs and __outputs, defined from its Input Properties and Output Properties in
            // CLONED mode. Every execution and child execution that has no value yet is
            // initialized with the default, so values already present are kept.
            for (String suffix : new String[] { "__inputs", "__outputs" }) {
                GJaxbProperty data = GenericModelHelper.findProperty(
                        suffix.equals("__inputs") ? "Input Properties"
                                : "Output Properties",
                        task.getProperty());
                VariableDefinition def = UnmarshallCompilerListener.addVariableDefinitionFromDataModelofTask(process,
                        friendly + suffix, data, VariableDefinition.Mode.CLONED);
                for (Execution exec : allExecutions(executions)) {
                    if (exec.getVariableValue(def.getName()) == null) {
                        exec.initializeVariable(def, def.getDefaultValue());
                    }
                }
            }

            // notifies its To-Dos list
            GJaxbEdge plans = plansEdges.get(task.getId());
            // When the request carries no Plans edge for this task, a default one is made with id
            // plans_process_ plus the task id; the task keeps a clone as plansEdge user data.
            if (plans == null) {
                plans = new GJaxbEdge();
                plans.setId("plans_process_" + task.getId());
                plans.setType(GenericModelHelper.collab("Plans"));
            }
            task.setUserData("plansEdge", GenericModelHelper.cloneEdge(plans));
            String collab = collaborationName;
            String ks = knowledgeSpaceName;
            // The call's collaboration and knowledge space take priority; each one that is still
            // null is filled from the first deployed task that has one.
            for (GJaxbAddTaskASync other : process.getDeployedTasks().values()) {
                collab = collab != null ? collab : other.getCollaborationName();
                ks = ks != null ? ks : other.getKnowledgeSpaceName();
            }
            GJaxbAddTaskASync request = PRIOCompiler.createTodoListRequest(node, collab, ks);
            request.getTask().setProcessInstanceId(process.getName());
            // The execution instance id is the name of the top parent of the first execution
            // found.
            request.getTask().setExecutionInstanceId(executions.get(0).getTopParent().getName());
            // Branch heads, and every task when no human task API is set, are registered locally
            // but not sent. For the others, the returned deployed id is stored on the request and
            // as mongoTaskId, which removal later reads.
            if (engine.getHumanTaskApi() != null && !PreventiveTakeover.isBranchHead(task)) {
                GJaxbAddTaskASyncResponse response = engine.getHumanTaskApi().addTaskASync(request);
                request.getTask().setDeployedTaskId(response.getDeployedTaskId());
                task.setUserData("mongoTaskId", response.getDeployedTaskId());
            }
            process.addDeployedTasks(node, request);
            applied.add("added task " + node.getName());
        }

        // the flows
        for (GJaxbEdge flow : addedFlows) {
            // Both ends resolve, because validation required each to be added or already running
            // and all added nodes are registered by now.
            Node source = nodes.get(flow.getSource().getId());
            Node target = nodes.get(flow.getTarget().getId());
            // A flow without a nature property is marked Functional.
            if (GenericModelHelper.findProperty("nature", flow.getProperty()) == null) {
                flow.getProperty().add(GenericModelHelper.createProperty("nature", "Functional"));
            }
            // The transition belongs to the source's parent. With a process model, the edge is
            // re-pointed to the model nodes of the registered ends before it joins the model.
            Transition t = new Transition(source.getParent(), flow.getId(), source, target,
                    new SequenceFlowBehaviour());
            t.setModel(flow);
            if (processModel != null) {
                flow.setSource(source.getModel());
                flow.setTarget(target.getModel());
                processModel.getEdge().add(flow);
            }
            source.addOutgoingTransitions(t);
            target.addIncomingTransitions(t);
            applied.add("added flow " + source.getName() + " -> " + target.getName());
        }

        // the Event_Flow added
        Set<Node> watched = new LinkedHashSet<>();
        for (GJaxbEdge eventFlow : addedEventFlows) {
            Node source = nodes.get(eventFlow.getSource().getId());
            Node target = nodes.get(eventFlow.getTarget().getId());
            // their transition belongs to the process itself
            Transition t = new Transition(process, eventFlow.getId(), source, target, new SequenceFlowBehaviour());
            t.setModel(eventFlow);
            if (processModel != null) {
                eventFlow.setSource(source.getModel());
                eventFlow.setTarget(target.getModel());
                processModel.getEdge().add(eventFlow);
            }
            source.addOutgoingTransitions(t);
            target.addIncomingTransitions(t);
            // Each source is kept once, in order, for the controller and handler steps below.
            watched.add(source);
            applied.add("added trigger " + source.getName() + " -> " + target.getName());
        }
        // The wrapper is installed only when the process itself is a source and it is not already
        // wrapped, so repeated calls do not stack wrappers.
        if (watched.contains(process) && !(process.getBehaviour().getTransitionController() instanceof BoundaryFlowsIgnored)) {
            // the process does not follow its Event_Flows as ordinary outgoing transitions
            process.getBehaviour().setTransitionController(
                    new BoundaryFlowsIgnored(process.getBehaviour().getTransitionController()));
        }
        if (!watched.isEmpty() && ScopeBehaviour.getEventFlowHandler() != null) {
            // the process and the sources already started are handed to the event flow handler
            Map<String, Execution> tops = new LinkedHashMap<>();
            // Executions are grouped by top parent name so each top execution is handled once. The
            // process is always handed over; other sources are handed over only while STARTED in
            // that top execution.
            executions.forEach(e -> tops.putIfAbsent(e.getTopParent().getName(), e.getTopParent()));
            for (Execution top : tops.values()) {
                for (Node source : watched) {
                    if (source == process || top.getActivityStatus(source.getBehaviour()) == AbstractBehaviour.Status.STARTED) {
                        ScopeBehaviour.getEventFlowHandler().handle(top, source);
                    }
                }
            }
        }

        // refreshes the objective task graph after the modification
        ObjectiveTaskGraph.refreshProcess(process);
        LOG.info("[HOT-MODIFY] {} modified while running: {}", processInstanceId, applied);
        return new Result(applied, refused);
    }

    /**
     * Adds a new node to the process model and marks it with PROCESS_MODEL. With a Compose edge,
     * the edge is re-pointed to the node and to the model's own container node with that id, or to
     * the request's container when the model has none. Without one, the first Compose edge whose
     * source is the neighbour is copied under the id of that edge plus an underscore and the node
     * id, with the same type and target and fresh copies of its properties. If the neighbour has
     * no such edge, no Compose edge is added.
     */
    private static void attach(GJaxbGenericModel processModel, GJaxbNode node, GJaxbEdge compose, GJaxbNode neighbour) {
        processModel.getNode().add(node);
        node.setUserData(PROCESS_MODEL, processModel);
        if (compose != null) {
            GJaxbNode container = processModel.getNode().stream()
                    .filter(n -> n.getId().equals(compose.getTarget().getId()))
                    .findFirst().orElse(compose.getTarget());
            compose.setSource(node);
            compose.setTarget(container);
            processModel.getEdge().add(compose);
        } else if (neighbour != null) {
            // the new task goes under the same owner as the neighbour it is linked to
            for (GJaxbEdge existing : new ArrayList<>(processModel.getEdge())) {
                if (!"Compose".equals(existing.getType().getLocalPart())
                        || existing.getSource() == null || existing.getTarget() == null) {
                    continue;
                }
                if (!neighbour.getId().equals(existing.getSource().getId())) {
                    continue;
                }
                GJaxbEdge copy = new GJaxbEdge();
                copy.setId(existing.getId() + "_" + node.getId());
                copy.setType(existing.getType());
                copy.getProperty().addAll(existing.getProperty().stream()
                        .map(p -> GenericModelHelper.createProperty(p.getName(), p.getValue())).toList());
                copy.setSource(node);
                copy.setTarget(existing.getTarget());
                processModel.getEdge().add(copy);
                return;
            }
        }
    }

    /**
     * Qualified type of task nodes, compared as a whole QName, while sub-processes and events are
     * recognized by local part only.
     */
    private static final QName TASK = GenericModelHelper.collab("Task");

    private static boolean isScope(GJaxbNode n) {
        return "SubProcess_Task".equals(n.getType().getLocalPart());
    }

    private static boolean isEvent(GJaxbNode n) {
        String type = n.getType().getLocalPart();
        return "Start_Event".equals(type) || "End_Event".equals(type);
    }

    /** The first non-default controller of a node of the process, otherwise the controller of the process */
    private static TransitionController controllerOf(fr.belmerix.gind.workflow.engine.Process process, Map<String, Node> nodes) {
        // The map is a HashMap, so when several nodes carry different non-default controllers,
        // which one is returned depends on its iteration order.
        for (Node n : nodes.values()) {
            if (n != process && n.getBehaviour() != null && n.getBehaviour().getTransitionController() != null
                    && !(n.getBehaviour().getTransitionController() instanceof DefaultTransitionController)) {
                return n.getBehaviour().getTransitionController();
            }
        }
        return process.getBehaviour().getTransitionController();
    }

    /**
     * Delegating controller that drops the Event_Flow and Exception_Flow transitions
     * from the outgoing transitions it returns.
     */
    private static final class BoundaryFlowsIgnored implements TransitionController {

        private final TransitionController delegate;

        BoundaryFlowsIgnored(TransitionController delegate) {
            this.delegate = delegate;
        }

        /**
         * Transitions whose model is not a GJaxbEdge are kept; null passes through as null, and
         * otherwise a new array is returned.
         */
        private static Transition[] withoutBoundaryFlows(Transition[] transitions) {
            if (transitions == null) {
                return null;
            }
            return Arrays.stream(transitions)
                    .filter(t -> !(t.getModel() instanceof GJaxbEdge edge)
                            || (!"Event_Flow".equals(edge.getType().getLocalPart())
                                    && !"Exception_Flow".equals(edge.getType().getLocalPart())))
                    .toArray(Transition[]::new);
        }

        @Override
        public Transition[] seletNextValidOutgoingTransitions(Execution execution, Node currentNode) throws Exception {
            return withoutBoundaryFlows(delegate.seletNextValidOutgoingTransitions(execution, currentNode));
        }

        @Override
        public Transition[] findOtherRemainingValidIncomingTransitions(Execution execution, Node currentNode) throws Exception {
            // Incoming transitions are passed through unfiltered.
            return delegate.findOtherRemainingValidIncomingTransitions(execution, currentNode);
        }

        @Override
        public Transition[] getValidOutgoingTransitions(Execution execution, Node currentNode) throws Exception {
            return withoutBoundaryFlows(delegate.getValidOutgoingTransitions(execution, currentNode));
        }
    }

    /**
     * Returns the indexed node at the other end of the first flow, in list order, that links the
     * task to a node of the index, checking the task as target before the task as source within
     * each flow; flows missing an end are skipped, and null means no such link.
     */
    private static Node neighbourOf(GJaxbNode task, List<GJaxbEdge> flows, Map<String, Node> nodes) {
        for (GJaxbEdge flow : flows) {
            if (flow.getSource() == null || flow.getTarget() == null) {
                continue;
            }
            if (task.getId().equals(flow.getTarget().getId()) && nodes.containsKey(flow.getSource().getId())) {
                return nodes.get(flow.getSource().getId());
            }
            if (task.getId().equals(flow.getSource().getId()) && nodes.containsKey(flow.getTarget().getId())) {
                return nodes.get(flow.getTarget().getId());
            }
        }
        return null;
    }

    /**
     * True when the node's behaviour has any status other than INACTIVE in the top execution of
     * any given execution; a null status counts as not started.
     */
    private static boolean started(Node node, List<Execution> executions) {
        AbstractBehaviour behaviour = node.getBehaviour();
        for (Execution exec : executions) {
            AbstractBehaviour.Status status = exec.getTopParent().getActivityStatus(behaviour);
            if (status != null && status != AbstractBehaviour.Status.INACTIVE) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one top execution reports ENDED for the node's behaviour.
     */
    private static boolean ended(Node node, List<Execution> executions) {
        AbstractBehaviour behaviour = node.getBehaviour();
        for (Execution exec : executions) {
            if (exec.getTopParent().getActivityStatus(behaviour) == AbstractBehaviour.Status.ENDED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects each execution and all of its descendants keyed by name, so an execution reached
     * twice appears once, at its first position.
     */
    private static List<Execution> allExecutions(List<Execution> executions) {
        Map<String, Execution> all = new LinkedHashMap<>();
        for (Execution exec : executions) {
            all.put(exec.getName(), exec);
            for (Execution child : exec.getAllChildExecutionsRecursively()) {
                all.put(child.getName(), child);
            }
        }
        return new ArrayList<>(all.values());
    }

    /**
     * Walks the node tree depth first from the process; nodes without a model are walked through
     * but not indexed, and each transition is recorded from both of its ends under its name.
     * Children are iterated over a copy of the child map's values.
     */
    private static void index(Node node, Map<String, Node> nodes, Map<String, Transition> transitions) {
        if (node.getModel() != null) {
            nodes.put(node.getModel().getId(), node);
        }
        for (Transition t : node.getOutgoingTransitions()) {
            transitions.put(t.getName(), t);
        }
        for (Transition t : node.getIncomingTransitions()) {
            transitions.put(t.getName(), t);
        }
        for (Node child : new ArrayList<>(node.childNodes.values())) {
            index(child, nodes, transitions);
        }
    }
}
