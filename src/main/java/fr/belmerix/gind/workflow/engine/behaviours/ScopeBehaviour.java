package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.models.process.simulation.results.GJaxbSimulationResults;
import fr.belmerix.gind.process.instance.GJaxbRunASync;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.process.instance.GJaxbRunSyncResponse;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.boundary.EventFlowHandler;
import fr.belmerix.gind.workflow.engine.boundary.ScopeIterationListener;
import fr.belmerix.gind.workflow.engine.expression.ExpressionEvaluator;
import fr.belmerix.gind.workflow.engine.partners.PartnerEvaluator;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;
import fr.belmerix.gind.workflow.engine.variable.VariableValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A scope: its variables, its body (reached through its initial transitions) played iterations times.
 */
public class ScopeBehaviour extends AbstractBehaviour {

	private static EventFlowHandler eventFlowHandler = null;
	private static ScopeIterationListener iterationListener = null;

	/** The reply of each process instance being built, by top execution. */
	private static final Map<Execution, GJaxbRunSyncResponse> RESPONSES = Collections.synchronizedMap(new WeakHashMap<>());

	private final List<VariableDefinition> variableDefinitions = new CopyOnWriteArrayList<>();
	private final List<Transition> initialTransitions = new CopyOnWriteArrayList<>();
	private ExpressionEvaluator expressionEvaluator = null;
	private PartnerEvaluator partnerEvaluator = null;
	private int iterations = 1;

	public static boolean hasEventFlowHandler() {
		return eventFlowHandler != null;
	}

	public static void setEventFlowHandler(EventFlowHandler handler) {
		eventFlowHandler = handler;
	}

	public static EventFlowHandler getEventFlowHandler() {
		return eventFlowHandler;
	}

	public static void setIterationListener(ScopeIterationListener listener) {
		iterationListener = listener;
	}

	/**
	 * The declared variables without a value yet get a copy of their default; the event flows of the scope are
	 * watched.
	 */
	@Override
	public void executeOnStarted(Execution execution) throws Exception {
		for (VariableDefinition def : this.variableDefinitions) {
			if (def.getDefaultValue() != null && execution.getVariableValue(def.getName()) == null) {
				execution.initializeVariable(def, def.getDefaultValue());
			}
		}
		if (eventFlowHandler != null) {
			eventFlowHandler.handle(execution, this.getNode());
		}
	}

	@Override
	public void executeOnEnded(Execution execution) throws Exception {
	}

	/**
	 * Called when the scope's pass starts (iteration from 1); the listener hears of passes of looping scopes only.
	 */
	public void iterationStarted(Execution execution, int iteration) {
		if (iterationListener != null && this.iterations > 1) {
			iterationListener.iterationStarted(execution, this.getNode(), iteration, this.iterations);
		}
	}

	public void iterationEnded(Execution execution, int iteration) {
		if (iterationListener != null && this.iterations > 1) {
			iterationListener.iterationEnded(execution, this.getNode(), iteration, this.iterations);
		}
	}

	/**
	 * Puts what is specific to this kind of scope of the received message in the variables; nothing here.
	 */
	public void addSpecificInputVariableFromPayload(Document payload, Execution exec) throws Exception {
	}

	/**
	 * @return the request of the process instance of the execution (variable runSyncRequest, or the runSync of
	 *         runASyncRequest)
	 */
	public static GJaxbRunSync getRequest(Execution execution) throws Exception {
		Element sync = value(execution, "runSyncRequest");
		if (sync != null) {
			return XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().createDocumentFromElement(sync), GJaxbRunSync.class);
		}
		Element async = value(execution, "runASyncRequest");
		if (async != null) {
			return XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().createDocumentFromElement(async), GJaxbRunASync.class).getRunSync();
		}
		throw new Exception("No request in the process instance of " + execution.getName());
	}

	/**
	 * @return the reply of the process instance being built: one object per instance, read from the variable
	 *         runSyncResponse, its simulation results ready; written back into the variable when the instance ends
	 */
	public static GJaxbRunSyncResponse getResponse(Execution execution) throws Exception {
		synchronized (RESPONSES) {
			GJaxbRunSyncResponse response = RESPONSES.get(execution.getTopParent());
			if (response == null) {
				Element variable = value(execution, "runSyncResponse");
				response = variable == null ? new GJaxbRunSyncResponse()
						: XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().createDocumentFromElement(variable), GJaxbRunSyncResponse.class);
				if (response.getSimulationResults() == null) {
					response.setSimulationResults(new GJaxbSimulationResults());
				}
				GJaxbSimulationResults results = response.getSimulationResults();
				if (results.getSimulationOutputByProcess() == null) {
					results.setSimulationOutputByProcess(new GJaxbSimulationResults.SimulationOutputByProcess());
				}
				if (results.getSimulationOutputByProcess().getOuputByTasks() == null) {
					results.getSimulationOutputByProcess().setOuputByTasks(new GJaxbSimulationResults.SimulationOutputByProcess.OuputByTasks());
				}
				if (results.getSimulationOutputByProcess().getNodesIgnored() == null) {
					results.getSimulationOutputByProcess().setNodesIgnored(new GJaxbSimulationResults.SimulationOutputByProcess.NodesIgnored());
				}
				RESPONSES.put(execution.getTopParent(), response);
			}
			return response;
		}
	}

	/**
	 * Writes the reply of the instance (the one built by getResponse, else the variable's) into the variable
	 * runSyncResponse, with its output data part ready.
	 */
	public static void saveResponse(Execution execution) throws Exception {
		GJaxbRunSyncResponse response = RESPONSES.remove(execution.getTopParent());
		Element variable = value(execution, "runSyncResponse");
		if (response == null && variable != null) {
			response = XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().createDocumentFromElement(variable), GJaxbRunSyncResponse.class);
		}
		if (response != null) {
			if (response.getOutputData() == null) {
				response.setOutputData(new GJaxbRunSyncResponse.OutputData());
			}
			execution.assignVariableValue("runSyncResponse", XMLJAXBContext.getInstance().marshallAnyElement(response).getDocumentElement());
		}
	}

	private static Element value(Execution execution, String variable) {
		VariableValue v = execution.getVariableValue(variable);
		return v == null ? null : (Element) v.getValue(execution);
	}

	public void addVariableDefinition(VariableDefinition definition) {
		this.variableDefinitions.add(definition);
	}

	/**
	 * @return the definition of that name, or null
	 */
	public VariableDefinition findVariableDefinition(String name) {
		return this.variableDefinitions.stream().filter(d -> name.equals(d.getName())).findFirst().orElse(null);
	}

	public ExpressionEvaluator getExpressionEvaluator() {
		return this.expressionEvaluator;
	}

	public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	public void setPartnerEvaluator(PartnerEvaluator partnerEvaluator) {
		this.partnerEvaluator = partnerEvaluator;
	}

	public int getIterations() {
		return this.iterations;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	/**
	 * @param transition a transition to a node of the body (a start event) followed when a pass starts
	 */
	public void addInitialTransition(Transition transition) {
		if (!this.initialTransitions.contains(transition)) {
			this.initialTransitions.add(transition);
		}
	}

	public List<Transition> getInitialTransitions() {
		return this.initialTransitions;
	}
}
