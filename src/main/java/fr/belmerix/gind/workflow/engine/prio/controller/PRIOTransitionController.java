/*
 * Chooses which transitions of a workflow node an execution may follow, and which incoming
 * transitions still count as live, by splitting Sequence_Flow transitions into Functional and
 * Adjustment ones according to their "nature" property. Functional flows are candidates, subject
 * to condition evaluation. Adjustment flows are kept only when the procedure name on an adjacent
 * Adjustment task matches a strategy named in the run request's preventiveStrategies or
 * correctiveStrategies parameter. Rejected flows are marked by ENDED executions named with a
 * "death" prefix, which are registered in the top parent execution's per-transition cache. The
 * incoming-side methods later read that cache backwards: they remove death executions on
 * unselected adjustment paths and ignore transitions reached only by death executions.
 */
package fr.belmerix.gind.workflow.engine.prio.controller;

import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.controller.TransitionController;
import fr.belmerix.gind.workflow.engine.expression.ExpressionEvaluator;
import fr.belmerix.gind.workflow.engine.message.ParametersUtil;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.boundary.OtherwiseFlowObjectiveRelease;
import fr.belmerix.gind.workflow.engine.prio.boundary.SequenceFlowConditionEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the engine's TransitionController. The bookkeeping for these methods lives in the
 * Execution tree passed to each call, not in fields of this class.
 */
public class PRIOTransitionController implements TransitionController {

    private static Logger LOG = LoggerFactory.getLogger(PRIOTransitionController.class.getName());

    private ExpressionEvaluator expressionEvaluator;

    /**
     * Tells foundAdjustmentTransition which end's procedure name to compare when both ends of an
     * adjustment transition carry one. OUTGOING uses the name from getOutgoingNode, and INCOMING
     * uses the name from getIncomingNode.
     */
    private enum DirectionType {
        INCOMING, OUTGOING;
    }

    public PRIOTransitionController(ExpressionEvaluator expressionEvaluator) {
        this.expressionEvaluator = expressionEvaluator;
    }

    @Override
    public Transition[] seletNextValidOutgoingTransitions(Execution execution, Node currentNode) throws Exception {
        List<Transition> res = new ArrayList<>();
        // Adjustment flows are selected by the procedure name on their OUTGOING end.
        List<Transition> ajustmentTransitions = findAjustmentTransitions(currentNode.getOutgoingTransitions());
        List<Transition> ajustmentTransitionsSelected = foundAdjustmentTransition(execution, ajustmentTransitions, DirectionType.OUTGOING);
        // if we selected an ajustment path, then we must remove all other ones
        List<Transition> deadTransitions = new ArrayList<>(ajustmentTransitions);
        // Copying first leaves ajustmentTransitions intact. For example, with adjustments X and Y
        // where only Y is selected, deadTransitions holds X.
        deadTransitions.removeAll(ajustmentTransitionsSelected);
        // findFunctionalTransitions returns a new list, so adding the selected adjustments does
        // not touch the node's own transition list.
        List<Transition> allTransitions = findFunctionalTransitions(currentNode.getOutgoingTransitions());
        allTransitions.addAll(ajustmentTransitionsSelected);
        // The list is empty when the node has neither a functional flow nor a selected adjustment
        // flow.
        if (!allTransitions.isEmpty()) {
            res = allTransitions;
        } else {
            // On a parent existing, if no output, exit the scope (go to parent)
            // On a loop inside a scope, the result needs to keep the loop in the scope, and not the Sequence flow that
            // will end the scope (for all pattern using an alternative workflow)
            if (currentNode.hasParent()) {
                // Used below to skip Exception_Flow edges when picking the parent's incoming
                // transition.
                QName exceptionFlowType = new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Exception_Flow");
                Node parentNode = currentNode.getParent();
                List<Transition> parentOut = findFunctionalTransitions(parentNode.getOutgoingTransitions());
                // The parent's adjustment flows are selected the same way, but unselected ones get
                // no death execution in this branch.
                parentOut.addAll(
                        foundAdjustmentTransition(execution, findAjustmentTransitions(parentNode.getOutgoingTransitions()), DirectionType.OUTGOING));
                // A ScopeBehaviour with more than one iteration counts as a loop. For example,
                // with iterations 3, control returns through the parent's incoming transition even
                // if the parent has outgoing flows.
                boolean loop = parentNode.getBehaviour() instanceof ScopeBehaviour && ((ScopeBehaviour) parentNode.getBehaviour()).getIterations() > 1;
                // If every incoming transition of the parent is an Exception_Flow edge, res keeps
                // its empty value.
                if (parentOut.isEmpty() || loop) {
                    // take the first incoming transition of the parent that is not an Exception_Flow
                    for (Transition parentIncoming : parentNode.getIncomingTransitions()) {
                        if (parentIncoming.getModel() instanceof GJaxbEdge
                                && exceptionFlowType.equals(parentIncoming.getModel().getType())) {
                            continue;
                        }
                        res = new ArrayList<>();
                        res.add(parentIncoming);
                        break;
                    }
                } else {
                    // Otherwise the scope is left through the parent's outgoing flows, which are
                    // still condition-checked below against currentNode.
                    res = new ArrayList<>(parentOut);
                }
            }
        }
        // validate all valid transitions to check if conditions are fulfilled
        List<Transition> transitionsHavingConditionToFalse = findTransitionsWithFalseConditionExpressions(res, execution, currentNode);
        res.removeAll(transitionsHavingConditionToFalse);
        deadTransitions.addAll(transitionsHavingConditionToFalse);
        // Duplicates arise because foundAdjustmentTransition adds a transition once per matching
        // strategy entry.
        List<Transition> temp = ListUtil.deleteDuplicate(res);
        // Death executions are created only after condition evaluation, so unselected adjustments
        // and false-condition flows are killed in one pass.
        deadTransitions.forEach(t -> createDeathExecution(execution, t));
        return temp.toArray(new Transition[temp.size()]);
    }

    private List<Transition> findTransitionsWithFalseConditionExpressions(List<Transition> transitions, Execution execution, Node currentNode)
            throws Exception {
        List<Transition> invalidTransitions = new ArrayList<>();
        // A transition is left out of evaluation only if its model is a GJaxbEdge typed
        // Exception_Flow. Such transitions are therefore never reported invalid.
        QName exceptionFlowType = new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Exception_Flow");
        // conditions are only evaluated on Sequence Flows, never on Exception_Flow edges
        List<Transition> sequenceFlows = transitions.stream()
                .filter(t -> !(t.getModel() instanceof GJaxbEdge) || !exceptionFlowType.equals(t.getModel().getType()))
                .toList();
        // If no sequence flow carries a condition, nothing is evaluated, the result is empty and
        // OtherwiseFlowObjectiveRelease is not notified.
        if (sequenceFlows.stream().anyMatch(SequenceFlowConditionEvaluator::hasCondition)) {
            // one evaluation for the whole set of sequence flows; flows not followed are invalid
            Map<Transition, Boolean> results = SequenceFlowConditionEvaluator.evaluate(execution, currentNode, sequenceFlows);
            results.forEach((t, followed) -> {
                if (!followed) {
                    invalidTransitions.add(t);
                }
            });
            // Called with the full result map, and only when an evaluation took place.
            OtherwiseFlowObjectiveRelease.onConditionsEvaluated(execution, currentNode, results);
        }
        return invalidTransitions;
    }

    /**
     * Unlike the collecting approach in seletNextValidOutgoingTransitions, this kills each
     * false-condition flow immediately. Each remove call drops only the first occurrence of that
     * transition.
     */
    private Transition[] validateConditionExpression(List<Transition> transitions, Execution execution, Node currentNode) throws Exception {
        List<Transition> validTransitions = new ArrayList<>(transitions);
        for (Transition t : findTransitionsWithFalseConditionExpressions(transitions, execution, currentNode)) {
            validTransitions.remove(t);
            createDeathExecution(execution, t);
        }
        return validTransitions.toArray(new Transition[validTransitions.size()]);
    }

    /**
     * Returns the adjustment transitions whose procedure name matches a strategy entry. A
     * transition is added once per matching entry, so it can appear twice if it is named in both
     * parameters. If neither parameter is present, the list is empty.
     */
    private List<Transition> foundAdjustmentTransition(Execution execution, List<Transition> ajustmentTransitions, DirectionType direction) throws Exception {
        List<Transition> found_transitions = new ArrayList<>();

        // The run request attached to the execution supplies the strategy parameters.
        GJaxbRunSync request = ProcessBehaviour.getRequest(execution);

        // Check if preventive strategies exist
        if (ParametersUtil.getParameterByName(request.getParameter(), "preventiveStrategies") != null) {
            String preventiveStrategiesString = ParametersUtil.getParameterByName(request.getParameter(), "preventiveStrategies").getValue();
            // strip quotes and brackets, then split on commas
            List<String> preventiveStrategies = Arrays.asList(preventiveStrategiesString.trim().replace("'", "").replace("\"", "").replace("[", "").replace("]", "")
                    .split(","));
            // A value such as ['Reroute', "Delay"] yields the entries Reroute and " Delay".
            // Whitespace is trimmed when comparing, and blank entries, such as one after a
            // trailing comma, are skipped.
            for (String pStrat : preventiveStrategies) {
                if (pStrat.trim().length() > 0) {
                    for (Transition aT : ajustmentTransitions) {
                        String outputProcedureName = null;
                        String inputProcedureName = null;

                        // out:
                        Node inputNode = aT.getIncomingNode();
                        Node outputNode = aT.getOutgoingNode();
                        // A node qualifies if its own type, or any type it inherits from, is Task.
                        // The node's own type is appended because the inherits list does not
                        // contain it.
                        List<QName> outputValidTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(outputNode.getModel().getType()).stream()
                                .map(GJaxbConceptType::getType).collect(Collectors.toList());
                        outputValidTypes.add(outputNode.getModel().getType());
                        if (outputValidTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Task"))) {
                            GJaxbNode target = outputNode.getModel();
                            GJaxbProperty natureProp = GenericModelHelper.findProperty("nature", target.getProperty());
                            // Only tasks whose nature is Adjustment supply a name. It is read from
                            // the "procedure name" property of a References broken edge; if
                            // several References edges exist, the last one wins.
                            if (natureProp != null && natureProp.getValue().equals("Adjustment")) {
                                for (GJaxbNode.BrokenEdges.BrokenEdge be : target.getBrokenEdges().getBrokenEdge()) {
                                    if (be.getEdge().getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "References"))) {
                                        outputProcedureName = GenericModelHelper.findProperty("procedure name", be.getEdge().getProperty()).getValue();
                                    }
                                }
                            }
                        }

                        // in:
                        List<QName> inputValidTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(inputNode.getModel().getType()).stream()
                                .map(GJaxbConceptType::getType).collect(Collectors.toList());
                        inputValidTypes.add(inputNode.getModel().getType());
                        // The same lookup on the model of getIncomingNode gives
                        // inputProcedureName.
                        if (inputValidTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Task"))) {
                            GJaxbNode target = inputNode.getModel();
                            GJaxbProperty natureProp = GenericModelHelper.findProperty("nature", target.getProperty());
                            if (natureProp != null && natureProp.getValue().equals("Adjustment")) {
                                for (GJaxbNode.BrokenEdges.BrokenEdge be : target.getBrokenEdges().getBrokenEdge()) {
                                    if (be.getEdge().getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "References"))) {
                                        inputProcedureName = GenericModelHelper.findProperty("procedure name", be.getEdge().getProperty()).getValue();
                                    }
                                }
                            }
                        }

                        // If exactly one end has a name, that name is compared whatever the
                        // direction. If both ends have names, the direction picks one. If neither
                        // does, this strategy never selects the transition.
                        if (inputProcedureName != null && outputProcedureName == null) {
                            if (inputProcedureName.trim().equals(pStrat.trim())) {
                                found_transitions.add(aT);
                            }
                        } else if (inputProcedureName == null && outputProcedureName != null) {
                            if (outputProcedureName.trim().equals(pStrat.trim())) {
                                found_transitions.add(aT);
                            }
                        } else if (inputProcedureName != null && outputProcedureName != null) {
                            // For example, with input name Reroute, output name Delay and strategy
                            // Delay, the transition is selected for OUTGOING but not for INCOMING.
                            if (direction == DirectionType.INCOMING) {
                                if (inputProcedureName.trim().equals(pStrat.trim())) {
                                    found_transitions.add(aT);
                                }
                            } else {
                                if (outputProcedureName.trim().equals(pStrat.trim())) {
                                    found_transitions.add(aT);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Check if corrective strategies exist
        if (ParametersUtil.getParameterByName(request.getParameter(), "correctiveStrategies") != null) {
            // Corrective strategies use the same matching as preventive ones. A transition that
            // matches an entry in each list is added twice.
            String correctiveStrategiesString = ParametersUtil.getParameterByName(request.getParameter(), "correctiveStrategies").getValue();
            // strip quotes and brackets, then split on commas
            List<String> correctiveStrategies = Arrays.asList(correctiveStrategiesString.trim().replace("'", "").replace("\"", "").replace("[", "").replace("]", "")
                    .split(","));
            for (String cStrat : correctiveStrategies) {
                if (cStrat.trim().length() > 0) {
                    for (Transition aT : ajustmentTransitions) {
                        String outputProcedureName = null;
                        String inputProcedureName = null;
                        // out:
                        Node inputNode = aT.getIncomingNode();
                        Node outputNode = aT.getOutgoingNode();
                        List<QName> outputValidTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(outputNode.getModel().getType()).stream()
                                .map(GJaxbConceptType::getType).collect(Collectors.toList());
                        outputValidTypes.add(outputNode.getModel().getType());
                        if (outputValidTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Task"))) {
                            GJaxbNode target = outputNode.getModel();
                            GJaxbProperty natureProp = GenericModelHelper.findProperty("nature", target.getProperty());
                            if (natureProp != null && natureProp.getValue().equals("Adjustment")) {
                                for (GJaxbNode.BrokenEdges.BrokenEdge be : target.getBrokenEdges().getBrokenEdge()) {
                                    if (be.getEdge().getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "References"))) {
                                        outputProcedureName = GenericModelHelper.findProperty("procedure name", be.getEdge().getProperty()).getValue();
                                    }
                                }
                            }
                        }

                        // in:
                        List<QName> inputValidTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(inputNode.getModel().getType()).stream()
                                .map(GJaxbConceptType::getType).collect(Collectors.toList());
                        inputValidTypes.add(inputNode.getModel().getType());
                        if (inputValidTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Task"))) {
                            GJaxbNode target = inputNode.getModel();
                            GJaxbProperty natureProp = GenericModelHelper.findProperty("nature", target.getProperty());
                            if (natureProp != null && natureProp.getValue().equals("Adjustment")) {
                                for (GJaxbNode.BrokenEdges.BrokenEdge be : target.getBrokenEdges().getBrokenEdge()) {
                                    if (be.getEdge().getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "References"))) {
                                        inputProcedureName = GenericModelHelper.findProperty("procedure name", be.getEdge().getProperty()).getValue();
                                    }
                                }
                            }
                        }

                        if (inputProcedureName != null && outputProcedureName == null) {
                            if (inputProcedureName.trim().equals(cStrat.trim())) {
                                found_transitions.add(aT);
                            }
                        } else if (inputProcedureName == null && outputProcedureName != null) {
                            if (outputProcedureName.trim().equals(cStrat.trim())) {
                                found_transitions.add(aT);
                            }
                        } else if (inputProcedureName != null && outputProcedureName != null) {
                            if (direction == DirectionType.INCOMING) {
                                if (inputProcedureName.trim().equals(cStrat.trim())) {
                                    found_transitions.add(aT);
                                }
                            } else {
                                if (outputProcedureName.trim().equals(cStrat.trim())) {
                                    found_transitions.add(aT);
                                }
                            }
                        }
                    }
                }
            }
        }
        return found_transitions;
    }

    @Override
    public Transition[] findOtherRemainingValidIncomingTransitions(Execution execution, Node currentNode) throws Exception {
        Transition[] res = null;
        // On the incoming side, adjustment flows are matched by the procedure name on their
        // INCOMING end.
        List<Transition> ajustmentTransitions = findAjustmentTransitions(currentNode.getIncomingTransitions());
        List<Transition> ajustmentTransitionsSelected = foundAdjustmentTransition(execution, ajustmentTransitions, DirectionType.INCOMING);
        // if we selected an ajustment path, then we must remove all other ones from the list and any death executions on
        // that path
        ajustmentTransitions.removeAll(ajustmentTransitionsSelected);
        // Removes from the top parent's children the death executions registered upstream on those
        // unselected paths.
        retrieveAndRemoveDeathExecutionsReversePath(execution, ajustmentTransitions, currentNode);
        List<Transition> functionalTransitions = findFunctionalTransitions(currentNode.getIncomingTransitions());
        functionalTransitions.addAll(ajustmentTransitionsSelected);

        // The fallback to the parent's first incoming transition applies only when the node has no
        // functional or selected adjustment input and also no unselected adjustment input.
        // Otherwise the result is empty.
        if (!functionalTransitions.isEmpty()) {
            res = functionalTransitions.toArray(new Transition[functionalTransitions.size()]);
        } else if (currentNode.hasParent() && ajustmentTransitions.isEmpty()) {
            res = new Transition[] { currentNode.getParent().getIncomingTransitions().get(0) };
        } else {
            res = new Transition[0];
        }

        // A candidate survives only if the reverse walk finds a cached execution that is not a
        // death execution. For example, a join input reached only by a death execution is dropped.
        // So is a transition cached for the current execution itself.
        List<Transition> toRemove = new ArrayList<>(res.length);
        for (int i = 0; i < res.length; i++) {
            List<Transition> validRes = new ArrayList<>();
            validateTransitionInReversePath(res[i], execution, validRes);
            if (validRes.isEmpty()) {
                toRemove.add(res[i]);
            }
        }
        List<Transition> temp = new ArrayList<>(Arrays.asList(res));
        temp.removeAll(toRemove);
        ListUtil.deleteDuplicate(temp);
        return temp.toArray(new Transition[temp.size()]);
    }

    /**
     * Walks backwards from each transition. If the transition has cached executions, those whose
     * name starts with "death" are removed from the top parent's child list. If it has none, the
     * walk repeats on the incoming transitions of its getIncomingNode, except when that node is
     * the one the walk started from.
     */
    private void retrieveAndRemoveDeathExecutionsReversePath(Execution execution, List<Transition> ajustmentTransitions, Node currentNodeToAvoidInfiniteLoop) {
        for (Transition t : ajustmentTransitions) {
            // createDeathExecution registers its executions in this cache under their transition.
            List<Execution> execs = execution.getTopParent().getCachedExecutionsByTransition().get(t);
            if (execs == null) {
                // it could be a transition outgoing an AND gateway
                List<Transition> transs = t.getIncomingNode().getIncomingTransitions();
                if (t.getIncomingNode() != currentNodeToAvoidInfiniteLoop) {
                    retrieveAndRemoveDeathExecutionsReversePath(execution, transs, currentNodeToAvoidInfiniteLoop);
                }
            } else {
                for (Execution e : execs) {
                    if (e.getName().startsWith("death")) {
                        execution.getTopParent().getChildExecutions().remove(e);
                    }
                }
            }
        }
    }

    /**
     * Appends the transition to res once per cached execution whose name lacks the death prefix.
     * When the current execution itself is cached for the transition, it returns with res
     * unchanged, and the caller then discards the transition.
     */
    private void validateTransitionInReversePath(Transition transition, Execution execution, List<Transition> res) {
        List<Execution> executions = execution.getTopParent().getCachedExecutionsByTransition().get(transition);
        if (executions != null) {
            for (Execution exec : executions) {
                if (exec == execution) {
                    return;
                }
            }
        }
        // With no cache entry, the search continues upstream from getIncomingNode. Any live
        // transition found there counts for the original transition.
        if (executions == null) {
            // it could be a transition outgoing an AND gateway
            List<Transition> trans = transition.getIncomingNode().getIncomingTransitions();
            for (Transition t : trans) {
                List<Transition> r = new ArrayList<>();
                validateTransitionInReversePath(t, execution, r);
                res.addAll(r);
            }
        } else {
            for (Execution exec : executions) {
                if (!exec.getName().startsWith("death")) {
                    res.add(transition);
                }
            }
        }
    }

    @Override
    public Transition[] getValidOutgoingTransitions(Execution execution, Node currentNode) throws Exception {
        List<Transition> ajustmentTransitions = findAjustmentTransitions(currentNode.getOutgoingTransitions());
        List<Transition> ajustmentTransitionsSelected = foundAdjustmentTransition(execution, ajustmentTransitions, DirectionType.OUTGOING);
        // if we selected an ajustment path, then we must remove all other ones
        List<Transition> deadAdjustmentTransitions = new ArrayList<>(ajustmentTransitions);
        deadAdjustmentTransitions.removeAll(ajustmentTransitionsSelected);
        // Unselected adjustments are killed before conditions are checked. False-condition flows
        // are killed inside validateConditionExpression.
        deadAdjustmentTransitions.forEach(t -> createDeathExecution(execution, t));
        List<Transition> allValidTransitions = findFunctionalTransitions(currentNode.getOutgoingTransitions());
        allValidTransitions.addAll(ajustmentTransitionsSelected);
        return validateConditionExpression(allValidTransitions, execution, currentNode);
    }

    /**
     * Kills the functional and adjustment outgoing Sequence Flows of a task replaced by an
     * Exception_Flow recovery path, by creating a death execution for each of them.
     */
    public void killOutgoingSequenceFlows(Execution execution, Node currentNode) {
        // Exception_Flow transitions fit neither filter, so they are not killed. A Sequence_Flow
        // with no nature, or with another nature value, is also left alone.
        List<Transition> nominal = findFunctionalTransitions(currentNode.getOutgoingTransitions());
        nominal.addAll(findAjustmentTransitions(currentNode.getOutgoingTransitions()));
        for (Transition t : nominal) {
            LOG.trace("killing nominal outgoing transition {} (task replaced by Exception_Flow recovery)", t);
            createDeathExecution(execution, t);
        }
    }

    /**
     * The "death" name prefix is what the reverse-path methods test for. For example, a flow from
     * Check to Ship gives death__Check__to__Ship. The execution is created already ENDED and
     * attached as a child of execution.
     */
    private void createDeathExecution(Execution execution, Transition t) {
        Execution death = new Execution("death__" + t.getIncomingNode().getName() + "__to__" + t.getOutgoingNode().getName());
        death.setStatus(Execution.Status.ENDED);
        LOG.trace("death execution created {}", death.getName());
        try {
            death.addParent(execution);
            execution.getTopParent().addCachedExecutionsByTransition(t, death);
        } catch (Exception e) {
            // Checked exceptions from addParent or the cache registration are wrapped as
            // unchecked, so this method can be called inside forEach lambdas.
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps Sequence_Flow transitions whose nature is exactly Adjustment. It returns a new list,
     * which callers then add to or remove from.
     */
    private List<Transition> findAjustmentTransitions(List<Transition> transition) {
        List<Transition> funcA = new ArrayList<>();
        for (Transition t : transition) {
            // transitions without a model are skipped
            if (t.getModel() != null) {
                GJaxbProperty nature = GenericModelHelper.findProperty("nature", t.getModel().getProperty());
                // The type must equal Sequence_Flow exactly. Inherited types are not considered
                // here, unlike the Task check in foundAdjustmentTransition.
                if (t.getModel().getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Sequence_Flow"))) {
                    if (nature != null) {
                        if (nature.getValue().equals("Adjustment")) {
                            funcA.add(t);
                        }
                    }
                }
            }
        }
        return funcA;
    }

    /**
     * The functional counterpart of findAjustmentTransitions. A Sequence_Flow with no nature, or
     * another nature value, is in neither list and is never a functional or adjustment candidate.
     */
    private List<Transition> findFunctionalTransitions(List<Transition> transition) {
        List<Transition> funcT = new ArrayList<>();
        for (Transition t : transition) {
            // transitions without a model are skipped
            if (t.getModel() != null) {
                GJaxbProperty nature = GenericModelHelper.findProperty("nature", t.getModel().getProperty());
                if (t.getModel().getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Sequence_Flow"))) {
                    if (nature != null) {
                        if (nature.getValue().equals("Functional")) {
                            funcT.add(t);
                        }
                    }
                }
            }
        }
        return funcT;
    }
}
