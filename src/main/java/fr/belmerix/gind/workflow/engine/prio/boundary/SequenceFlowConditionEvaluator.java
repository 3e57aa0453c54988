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
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prio's SequenceFlow conditions: evaluates the {@code Condition Evaluation} property of the
 * outgoing flows of a decision.
 *
 * Always warn-and-continue: when a condition cannot be evaluated (LL expression error, ...), the
 * flow is NOT followed.
 *
 * Edges whose id ends with {@code __otherwise} take the negation of the conditioned edge whose id
 * is their prefix, resolved within the same decision by the ordered two-phase evaluation below
 * (conditions first, {@code __otherwise} second). When that edge has no result, their own
 * condition is evaluated.
 */
public final class SequenceFlowConditionEvaluator {

	private static final Logger LOG = LoggerFactory.getLogger(SequenceFlowConditionEvaluator.class.getName());

	private SequenceFlowConditionEvaluator() {
	}

	/** Whether the transition's edge carries a non-blank {@code Condition Evaluation} property. */
	public static boolean hasCondition(Transition transition) {
		return condition(transition) != null;
	}

	/** Evaluates every conditioned SequenceFlow of a decision: conditions first, {@code __otherwise}
	 *  second. Returns an entry for each conditioned transition; transitions without condition
	 *  are left out. */
	public static Map<Transition, Boolean> evaluate(Execution execution, Node currentNode, List<Transition> transitions) {
		Map<Transition, Boolean> results = new HashMap<>();
		Map<String, Boolean> resultsByEdgeId = new HashMap<>();
		LLInterpretorContext context = null; // resolved lazily: a decision without condition stays free
		CoreGov core = null;
		// Two passes make __otherwise edges see their conditioned edge's result whatever the list
		// order.
		for (boolean otherwisePass : new boolean[] {false, true}) {
			for (Transition transition : transitions) {
				String condition = condition(transition);
				// An __otherwise edge without its own condition is skipped here too, so it gets no
				// entry even when its conditioned edge has a result.
				if (condition == null) {
					continue; // no expression: left to the caller's selection
				}
				GJaxbEdge edge = transition.getModel();
				boolean isOtherwise = edge.getId() != null && edge.getId().endsWith("__otherwise");
				if (isOtherwise != otherwisePass) {
					continue;
				}
				Boolean result = null;
				if (isOtherwise) {
					// The suffix is stripped to find the conditioned edge, e.g. "flow1__otherwise"
					// gives "flow1".
					String conditionedFlowId = edge.getId().substring(0, edge.getId().length() - "__otherwise".length());
					Boolean conditioned = resultsByEdgeId.get(conditionedFlowId);
					// With no recorded result (conditioned edge absent, unconditioned or id-less),
					// the __otherwise edge's own condition is evaluated instead.
					if (conditioned != null) {
						result = !conditioned;
					}
				}
				if (result == null) {
					// Built only on first need. When every evaluated edge is resolved by negation,
					// no governance client is created.
					if (context == null) {
						String[] collabAndKs = resolveCollaborationAndKnowledgeSpace(currentNode);
						context = new LLInterpretorContext(collabAndKs[0], collabAndKs[1]);
						// Process variables are resolved against the current execution.
						context.setTaskVariableResolver(new ExecutionTaskVariableResolver(execution));
						// May be null when the context has no 'governance' entry or the client
						// fails; it is passed on as is.
						core = coreGov(execution);
					}
					result = evaluate(condition, currentNode, transition, context, core);
				}
				LOG.debug("[SEQUENCE-FLOW-CONDITION] {} -> {} : {}", currentNode.getName(),
						transition.getOutgoingNode() != null ? transition.getOutgoingNode().getName() : "(none)", result);
				results.put(transition, result);
				// Edges without id are not recorded, so no __otherwise edge can refer to them.
				if (edge.getId() != null) {
					resultsByEdgeId.put(edge.getId(), result);
				}
			}
		}
		return results;
	}

	private static boolean evaluate(String condition, Node currentNode, Transition transition, LLInterpretorContext context, CoreGov core) {
		GJaxbNode source = currentNode.getModel();
		GJaxbNode target = transition.getOutgoingNode() != null ? transition.getOutgoingNode().getModel() : null;
		try {
			return new LLInterpretor(core).evaluateConditionExpression(condition, source, target, context);
		} catch (Exception e) {
			LOG.warn("[SEQUENCE-FLOW-CONDITION] {} : evaluation failed, flow not followed. Condition:\n{}",
					currentNode.getName(), condition, e);
			// A failed condition counts as false, so its __otherwise edge resolves to true.
			return false;
		}
	}

	private static String condition(Transition transition) {
		if (transition.getModel() instanceof GJaxbEdge edge) {
			GJaxbProperty prop = GenericModelHelper.findProperty("Condition Evaluation", edge.getProperty());
			return prop != null && prop.getValue() != null && !prop.getValue().isBlank() ? prop.getValue() : null;
		}
		return null;
	}

	private static CoreGov coreGov(Execution execution) {
		Object governance = execution.getContext() != null ? execution.getContext().get("governance") : null;
		if (governance == null) {
			return null;
		}
		try {
			return CoreGovClient.createClient(governance.toString().replace("/gov", "/GovCore"));
		} catch (Exception e) {
			LOG.warn("[SEQUENCE-FLOW-CONDITION] cannot create CoreGov client", e);
			return null;
		}
	}

	/** Reads collaborationName / knowledgeSpaceName from the node's process global properties;
	 *  entries that cannot be resolved are null (never a null array). */
	public static String[] resolveCollaborationAndKnowledgeSpace(Node node) {
		try {
			if (node.getProcess() != null && node.getProcess().getBehaviour() instanceof ProcessBehaviour pb) {
				GJaxbGenericModel processModel = pb.getProcessModel();
				if (processModel != null && processModel.getGlobalProperties() != null) {
					GJaxbProperty collab = GenericModelHelper.findProperty("collaborationName", processModel.getGlobalProperties().getProperty());
					GJaxbProperty ks = GenericModelHelper.findProperty("knowledgeSpaceName", processModel.getGlobalProperties().getProperty());
					return new String[] {collab != null ? collab.getValue() : null, ks != null ? ks.getValue() : null};
				}
			}
		} catch (Exception e) {
			LOG.warn("[SEQUENCE-FLOW-CONDITION] failed to resolve collaboration/knowledgeSpace", e);
		}
		// Returns nulls on any failure, never a null array, so callers can index [0] and [1].
		return new String[] {null, null};
	}
}
