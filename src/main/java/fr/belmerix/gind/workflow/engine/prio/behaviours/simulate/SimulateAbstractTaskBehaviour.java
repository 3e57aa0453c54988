/*
 * Simulates how one task node changes the process-level indicators. On execution it reads the
 * node's name and looks up this node's risk impacts, grouped by indicator, from the process's
 * simulation behaviour. It then runs the calculation while holding a lock on the top-level
 * execution context. For each Function indicator it draws a simulated task value, applies the
 * impacts in order, and folds the result into the running process value. That value lives in a
 * per-branch variable for path aggregations and in the shared top-level context otherwise. A
 * result node carrying the task's properties and indicator values is appended to the simulation
 * response.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.simulate;

import fr.belmerix.gind.dsl.kpil.IndicatorManager;
import fr.belmerix.gind.indicators.GJaxbAggregationType;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.indicators.plugin.AbstractIndicatorRangeStrategyPlugin;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.process.instance.GJaxbRunSyncResponse;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractSimpleBehaviour;
import fr.belmerix.gind.workflow.engine.logger.WFLogger;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class SimulateAbstractTaskBehaviour extends AbstractSimpleBehaviour {

	private static final String WAIT_ROLE = "wait_task";

	private Logger LOG = LoggerFactory.getLogger(SimulateAbstractTaskBehaviour.class.getName());

	/**
	 * Filled in from the node's "name" property on each execution; the human-task subclass matches
	 * breakpoints against it after calling the inherited onExecute.
	 */
	protected String name = null;

	/**
	 * Only assigned by subclasses, for example through the human-task init, and used there as the
	 * target for popup messages.
	 */
	protected String websocketCommandSOAPEndpoint = null;

	public SimulateAbstractTaskBehaviour() throws Exception {
		super();
	}

	@Override
	public void onExecute(Execution execution) throws Exception {
		GJaxbNode model = getNode().getModel();
		name = GenericModelHelper.findProperty("name", model.getProperty()).getValue();

		// get the run request
		GJaxbRunSync request = ProcessBehaviour.getRequest(execution);
		// risk impacts by task, then by indicator
		Map<String, Map<String, List<GJaxbImpact>>> riskImpactsOnTasks = ((ProcessBehaviour) getNode().getProcess().getBehaviour()).getSimulateProcessBehaviour()
				.getRiskImpactsOnTasks();

		// Null when no risk impacts target this node; the calculation accepts that and falls back
		// to no risk impacts.
		Map<String, List<GJaxbImpact>> riskImpactsOnTask = riskImpactsOnTasks.get(getNode().getModel().getId());

		// Executions that share a top parent share one context map, and the calculation reads and
		// then writes the process_ totals in it; holding the lock keeps those read-modify-write
		// steps from interleaving.
		synchronized (execution.getTopParent().getContext()) {
			calculIndicatorsOnTask(getNode(), execution, riskImpactsOnTask, request);
		}
	}

	public void calculIndicatorsOnTask(Node node, Execution execution, Map<String, List<GJaxbImpact>> riskImpactsOnTask, GJaxbRunSync request) throws Exception {
		IndicatorManager indicatorManager = ((ProcessBehaviour) getNode().getProcess().getBehaviour()).getSimulateProcessBehaviour().getIndicatorManager();

		// build the node instance
		GJaxbNode taskResult = new GJaxbNode();
		taskResult.setId(node.getModel().getId());
		taskResult.setType(node.getModel().getType());
		// Copies every property of the model node onto the result node, creating each one, so the
		// response entry shows the task's properties as they stand at this point.
		node.getModel().getProperty().forEach(p -> GenericModelHelper.findProperty(p.getName(), taskResult.getProperty(), true).setValue(new String(p.getValue())));

		AbstractIndicatorRangeStrategyPlugin rangeStrategy = SimulateProcessBehaviour.findRangeStrategy(request, execution);
		for (Indicator indicator : indicatorManager.getIndicators().values()) {
			// Only indicators whose concept is Function are simulated per task; all others are
			// skipped in both loops.
			if (indicator.getDefinition().getConcept().equals(GenericModelHelper.collab("Function"))) {

				// process current value of indicator before modification by task
				Float currentProcessIndicatorValue = null;

				if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MAXBYPATH)
						|| indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MINBYPATH)) {
					// Path aggregations keep the running total in an execution variable, so each
					// branch sums its own path. Other aggregations share one total in the
					// top-level context. The value must already be set before this runs, because
					// the additions below unbox it.
					currentProcessIndicatorValue = (Float) execution.getVariableValue("process_" + indicator.getDefinition().getName()).getValue(execution);
				} else {
					currentProcessIndicatorValue = (Float) execution.getTopParent().getContext().get("process_" + indicator.getDefinition().getName());
				}

				// the map, by task, of the indicators values
				if (execution.getCachedIndicatorValues().get(node) == null) {
					execution.getCachedIndicatorValues().put(node, new HashMap<String, GJaxbIndicatorValueType>());
				}

				// interpret the indicator for this task once, then reuse a copy of the cached value (the impacts below change it)
				GJaxbIndicatorValueType currentTaskIndicatorValue = execution.getCachedIndicatorValues().get(node).get(indicator.getDefinition().getName());
				// The interpretation is cached per node and indicator name on this execution, so a
				// node reached again reuses the first interpretation.
				if (currentTaskIndicatorValue == null) {
					currentTaskIndicatorValue = indicatorManager.interpretFromNode(indicator.getDefinition().getName(), node.getModel(), node.getProcess().getSubProcess(), null,
							GJaxbExecType.SIMULATION, false);
					execution.getCachedIndicatorValues().get(node).put(indicator.getDefinition().getName(), currentTaskIndicatorValue);
				}
				// Working on a clone keeps the cached value unchanged when the impact steps below
				// rewrite its theoretical value and simulated value.
				currentTaskIndicatorValue = GenericModelHelper.clone(currentTaskIndicatorValue, GJaxbIndicatorValueType.class);

				// Draws one float from the task's indicator value with the range strategy chosen
				// for this request.
				Float simulatedCurrentTaskValue = SimulateProcessBehaviour.getSimulatedValue(currentTaskIndicatorValue, rangeStrategy);

				// This pre-impact simulated value is replaced after the impacts are applied, just
				// before the value is stored on the result node.
				currentTaskIndicatorValue.setSimulatedValue(new GJaxbSimulatedValue());
				currentTaskIndicatorValue.getSimulatedValue().setPrecise(simulatedCurrentTaskValue);

				// impacts list by indicator
				List<GJaxbImpact> impactsOnIndicator = new ArrayList<>();
				List<GJaxbImpact> riskImpactsOnIndicator = (riskImpactsOnTask != null) ? riskImpactsOnTask.get(indicator.getDefinition().getName()) : null;
				// Returns a new empty list here, so the impacts come from the risk map alone.
				List<GJaxbImpact> ressourceImpactsOnIndicator = findRessourcesImpacts();
				if (riskImpactsOnIndicator != null) {
					impactsOnIndicator.addAll(riskImpactsOnIndicator);
				}
				impactsOnIndicator.addAll(ressourceImpactsOnIndicator);
				if (impactsOnIndicator != null && impactsOnIndicator.size() > 0) {

					// Impacts are applied one after another in list order. For example, a task
					// value of 3 with "+ 2" then "* 2" gives (3 + 2) * 2 = 10. Any operator other
					// than + - * / leaves the value unchanged.
					for (GJaxbImpact impactValueProperty : impactsOnIndicator) {
						Float impactValue = SimulateProcessBehaviour.getSimulatedValue(impactValueProperty.getIndicatorValue(), rangeStrategy);
						if (impactValueProperty.getOperator().equals("+")) {
							simulatedCurrentTaskValue += impactValue;
							addImpactOnTheoricValue(indicatorManager, taskResult, indicator, currentTaskIndicatorValue, impactValue, "+");
						} else if (impactValueProperty.getOperator().equals("-")) {
							simulatedCurrentTaskValue -= impactValue;
							addImpactOnTheoricValue(indicatorManager, taskResult, indicator, currentTaskIndicatorValue, impactValue, "-");
						} else if (impactValueProperty.getOperator().equals("*")) {
							simulatedCurrentTaskValue *= impactValue;
							addImpactOnTheoricValue(indicatorManager, taskResult, indicator, currentTaskIndicatorValue, impactValue, "*");
						} else if (impactValueProperty.getOperator().equals("/")) {
							// A divisor of zero raises an exception and stops the simulation of
							// this task before anything is divided.
							if (SimulateProcessBehaviour.getSimulatedValue(impactValueProperty.getIndicatorValue(), rangeStrategy) != 0) {
								simulatedCurrentTaskValue /= impactValue;
								addImpactOnTheoricValue(indicatorManager, taskResult, indicator, currentTaskIndicatorValue, impactValue, "/");
							} else {
								throw new Exception("the value of impact cannot be null with / operator");
							}
						}

						WFLogger.log(LOG, Level.DEBUG, execution, "current summarized indicator ", Map.of("currentIndicator_" + indicator.getDefinition().getName(),
								"" + currentTaskIndicatorValue, "indicatorWithImpact_" + indicator.getDefinition().getName(), "" + simulatedCurrentTaskValue));
					}

				}

				// compute the new process indicator value
				Float newIndicatorValue = 0f;
				if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MAXBYPATH)
						|| indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MINBYPATH)) {
					// Example: a process total of 10 and a task value of 10 give 20 for path and
					// CUMULATIVE aggregation, and 100 for MULTIPLICATIVE.
					newIndicatorValue = currentProcessIndicatorValue + simulatedCurrentTaskValue;
					execution.assignVariableValue("process_" + indicator.getDefinition().getName(), newIndicatorValue);
					// The path list is changed in place, so the node is added to the list held by
					// the execution variable without a reassignment.
					List<GJaxbNode> currentPath = (List<GJaxbNode>) execution.getVariableValue("currentPath_process_" + indicator.getDefinition().getName()).getValue(execution);
					currentPath.add(taskResult);
				} else {

					if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.CUMULATIVE)) {
						newIndicatorValue = currentProcessIndicatorValue + simulatedCurrentTaskValue;
						// set the new indicator value in the context
						execution.getTopParent().getContext().put("process_" + indicator.getDefinition().getName(), newIndicatorValue);
					} else if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MULTIPLICATIVE)) {
						newIndicatorValue = currentProcessIndicatorValue * simulatedCurrentTaskValue;
						// set the new indicator value in the context
						execution.getTopParent().getContext().put("process_" + indicator.getDefinition().getName(), newIndicatorValue);

					}

				}

				WFLogger.log(LOG, Level.DEBUG, execution, "current computed branch indicator " + indicator.getDefinition().getName(),
						Map.of("branch_" + indicator.getDefinition().getName(), "" + newIndicatorValue, "process", "process_" + indicator.getDefinition().getName()));

				// set the simulated value of indicator in the node
				currentTaskIndicatorValue.setSimulatedValue(new GJaxbSimulatedValue());
				currentTaskIndicatorValue.getSimulatedValue().setPrecise(simulatedCurrentTaskValue);
				// Stores the final simulated value, and the theoretical value already adjusted by
				// the impacts, on the result node.
				indicatorManager.setValue(indicator.getDefinition().getName(), taskResult, currentTaskIndicatorValue);

			}
		}

		// Adding the calculated indicators to the properties of the task
		for (Indicator indicator : indicatorManager.getIndicators().values()) {
			if (indicator.getDefinition().getConcept().equals(GenericModelHelper.collab("Function"))) {
				// Indicators with an expression are interpreted again, and their text form is
				// written onto the model node itself rather than onto the result node, with the
				// property created if it is missing.
				if (indicator.getDefinition().getExpression() != null) {
					GJaxbIndicatorValueType currentTaskIndicatorValue = indicatorManager.interpretFromNode(indicator.getDefinition().getName(), node.getModel(),
							node.getProcess().getSubProcess(), null, GJaxbExecType.SIMULATION);
					GenericModelHelper.findProperty(indicator.getDefinition().getName(), node.getModel().getProperty(), true).setValue(Indicator.toString(currentTaskIndicatorValue));

				}
			}
		}

		// adding result to the response
		GJaxbRunSyncResponse response = ProcessBehaviour.getResponse(execution);
		// One entry is added for each run of the node, so a node executed twice appears twice in
		// the response.
		response.getSimulationResults().getSimulationOutputByProcess().getOuputByTasks().getNode().add(taskResult);
	}

	private List<GJaxbImpact> findRessourcesImpacts() {
		return new ArrayList<>();
	}

	/**
	 * Applies the same operator to the theoretical value as the caller applied to the simulated
	 * value, then stores it on the result node. A precise value is changed directly. Otherwise
	 * only the first range's min and max change, for example [4, 6] with "* 2" becomes [8, 12].
	 * This needs a theoretical value and, when it is not precise, at least one range. The caller
	 * has already rejected a zero divisor for "/".
	 */
	private void addImpactOnTheoricValue(IndicatorManager indicatorManager, GJaxbNode taskResult, Indicator indicator, GJaxbIndicatorValueType currentTaskIndicatorValue,
			Float impactValue, String operator) throws Exception {
		if (operator.equals("+")) {
			if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
				currentTaskIndicatorValue.getTheoricValue().setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() + impactValue);
			} else {
				currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMin() + impactValue);
				currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMax() + impactValue);
			}
			indicatorManager.setValue(indicator.getDefinition().getName(), taskResult, currentTaskIndicatorValue);

		} else if (operator.equals("-")) {
			if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
				currentTaskIndicatorValue.getTheoricValue().setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() - impactValue);
			} else {
				currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMin() - impactValue);
				currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMax() - impactValue);
			}
			indicatorManager.setValue(indicator.getDefinition().getName(), taskResult, currentTaskIndicatorValue);
		} else if (operator.equals("*")) {
			if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
				currentTaskIndicatorValue.getTheoricValue().setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() * impactValue);
			} else {
				currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMin() * impactValue);
				currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMax() * impactValue);
			}
			indicatorManager.setValue(indicator.getDefinition().getName(), taskResult, currentTaskIndicatorValue);
		} else if (operator.equals("/")) {

			if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
				currentTaskIndicatorValue.getTheoricValue().setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() / impactValue);
			} else {
				currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMin() / impactValue);
				currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMax() / impactValue);
			}
			indicatorManager.setValue(indicator.getDefinition().getName(), taskResult, currentTaskIndicatorValue);

		}

	}

}
