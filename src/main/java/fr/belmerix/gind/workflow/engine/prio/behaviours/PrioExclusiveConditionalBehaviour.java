package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ExclusiveConditionalBehaviour;
import fr.belmerix.gind.workflow.engine.prio.boundary.SequenceFlowConditionEvaluator;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrioExclusiveConditionalBehaviour extends ExclusiveConditionalBehaviour {

    private static final Logger LOG = LoggerFactory.getLogger(PrioExclusiveConditionalBehaviour.class.getName());

    public PrioExclusiveConditionalBehaviour() throws Exception {
    }

    @Override
    protected void executeOnStarted(final Execution execution) throws Exception {
        execution.setStatusActivity(this, AbstractBehaviour.Status.STARTED);
        final List<Transition> outgoingTransitions = this.getNode().getOutgoingTransitions();
        Transition defaultTransition = null;
        for (final Transition transition : outgoingTransitions) {
            boolean hasCondition = SequenceFlowConditionEvaluator.hasCondition(transition);
            if (!hasCondition) {
                if (defaultTransition != null) {
                    throw new RuntimeException("Too much default transition on exclusive gateway: " + this.getNode().getName());
                }
                defaultTransition = transition;
            }
        }

        // Find the first transition whose condition evaluates to true
        Transition foundTransition = null;
        final Map<Transition, Boolean> results = SequenceFlowConditionEvaluator.evaluate(execution, this.getNode(), outgoingTransitions);
        for (final Transition transition : outgoingTransitions) {
            if (Boolean.TRUE.equals(results.get(transition))) {
                foundTransition = transition;
                break;
            }
        }
        if (foundTransition == null) {
            LOG.debug("Exclusive gateway {}: no condition is true, default flow followed", this.getNode().getName());
            foundTransition = defaultTransition;
        }

        // Follow transition
        execution.next(foundTransition);
        execution.setStatusActivity(this, AbstractBehaviour.Status.ENDED);
    }
}
