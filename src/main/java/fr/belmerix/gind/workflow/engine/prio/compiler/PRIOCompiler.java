package fr.belmerix.gind.workflow.engine.prio.compiler;

import fr.belmerix.gind.humantask.FaultMessage;
import fr.belmerix.gind.humantask.GJaxbAddTaskASync;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Process;
import fr.belmerix.gind.workflow.engine.ProcessFactory;
import fr.belmerix.gind.workflow.engine.Scope;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractSimpleBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.compiler.AbstractCompiler;
import fr.belmerix.gind.workflow.engine.expression.xpath.XPathExpressionEvaluator;
import fr.belmerix.gind.workflow.engine.message.binding.soap.SoapBindingInputMessageAdapter;
import fr.belmerix.gind.workflow.engine.message.binding.soap.SoapBindingOutputMessageAdapter;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.transitions.SequenceFlowBehaviour;
import fr.belmerix.gind.workflow.engine.prio.boundary.PreventiveTakeover;
import fr.belmerix.gind.workflow.engine.prio.boundary.PrioBoundaryExceptionHandler;
import fr.belmerix.gind.workflow.engine.prio.boundary.PrioEventFlowHandler;
import fr.belmerix.gind.workflow.engine.prio.deployer.PRIODeployer;
import fr.belmerix.gind.workflow.engine.prio.stock.IterationProgress;
import fr.belmerix.gind.workflow.engine.prio.stock.StockGuard;
import fr.belmerix.gind.workflow.engine.services.deployer.AbstractDeployer;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PRIOCompiler extends AbstractCompiler {

	private static final Logger LOG = LoggerFactory.getLogger(PRIOCompiler.class);
	/**
	 * Creates every synthetic transition made in completeLinks.
	 */
	private ProcessFactory processFactory = null;
	/**
	 * Built once per compiler and returned unchanged by getDeployer.
	 */
	private PRIODeployer deployer = null;
	/**
	 * Shared by every compile call on this instance, which sets its WSDL first and later reads its
	 * collected Plans edges.
	 */
	private PRIOJAXBContext compilerContext = null;

	public PRIOCompiler() throws Exception {
		deployer = new PRIODeployer();
		processFactory = new ProcessFactory();
		// Receives the evaluator and adapter fields inherited from AbstractCompiler with whatever
		// values they hold when this constructor runs.
		compilerContext = new PRIOJAXBContext(processFactory, expressionEvaluator, partnerEvaluator, inputMessageAdapterClass, outputMessageAdapterClass);

		// The boundary exception handler and event flow handler are installed only when none is
		// set yet, so an existing one is kept.
		if (!AbstractSimpleBehaviour.hasBoundaryExceptionHandler()) {
			AbstractSimpleBehaviour.setBoundaryExceptionHandler(new PrioBoundaryExceptionHandler());
		}
		if (!ScopeBehaviour.hasEventFlowHandler()) {
			ScopeBehaviour.setEventFlowHandler(new PrioEventFlowHandler());
		}
		// Unlike the two handlers above, the skip handler, resource guard and iteration listener
		// are set on every construction, replacing any earlier ones.
		AbstractSimpleBehaviour.setTaskSkipHandler(PreventiveTakeover.getInstance());
		AbstractSimpleBehaviour.setTaskResourceGuard(StockGuard.getInstance());
		ScopeBehaviour.setIterationListener(new IterationProgress());
	}

	@Override
	public void initByDefault() throws Exception {
		// Defaults: no partner evaluator, XPath expressions, and SOAP binding adapters for input
		// and output messages.
		this.partnerEvaluator = null;
		this.expressionEvaluator = new XPathExpressionEvaluator();
		this.inputMessageAdapterClass = SoapBindingInputMessageAdapter.class;
		this.outputMessageAdapterClass = SoapBindingOutputMessageAdapter.class;
	}

	/**
	 * Synchronized because the shared compilerContext has its WSDL replaced at the start of each
	 * call, and concurrent calls on one instance would interleave on it.
	 */
	@Override
	public synchronized Process[] compile(Document processModel, GJaxbTDefinitions wsdl, GJaxbGenericModel projectModel, GJaxbGenericModel riskModel, GJaxbGenericModel functionModel,
			GJaxbGenericModel resourceModel, URL[] otherFiles, String collaborationName, String knowledgeSpaceName) throws Exception {
		this.compilerContext.setWsdl(wsdl);
		GJaxbGenericModel processModelCompiled = this.compilerContext.unmarshallDocument(processModel, GJaxbGenericModel.class);
		// The unmarshalling is expected to have attached a GenericModelManager and the runtime
		// Process to the root DOM node as user data.
		GenericModelManager manager = (GenericModelManager) processModelCompiled.getDOMNode().getUserData("manager");

		List<Process> procs = new ArrayList<>();
		Process process = (Process) processModelCompiled.getDOMNode().getUserData("process");

		((ProcessBehaviour) process.getBehaviour()).setProcessModel(processModelCompiled);
		((ProcessBehaviour) process.getBehaviour()).setProjectModel(projectModel);
		((ProcessBehaviour) process.getBehaviour()).setRiskModel(riskModel);
		((ProcessBehaviour) process.getBehaviour()).setFunctionModel(functionModel);
		((ProcessBehaviour) process.getBehaviour()).setResourceModel(resourceModel);
		((ProcessBehaviour) process.getBehaviour()).setOtherFiles(otherFiles);
		// The returned array always holds exactly this one process.
		procs.add(process);

		// Cleaning must run before getValidNodes, which skips nodes whose runtime node has been
		// detached, so nodes nested in a Task never get linked.
		cleanUnusedTransitionsAndTasks(processModelCompiled, manager);
		List<Node> nodes = getValidNodes(processModelCompiled, manager);

		// Both lookups query the manager by type and ignore the nodes list, so they can include
		// events without a runtime node; later loops skip those.
		List<GJaxbNode> startEvents = findStartEvents(nodes, manager);
		List<GJaxbNode> endEvents = findEndEvents(nodes, manager);

		// A model without any Start_Event is rejected, while an empty end-event list is accepted.
		if (startEvents.isEmpty()) {
			throw new Exception("Any startEvent found to run a process");
		}

		this.completeLinks(manager, process, wsdl, nodes, startEvents, endEvents, this.compilerContext.getPlansEdges(), collaborationName, knowledgeSpaceName);

		return procs.toArray(new Process[procs.size()]);
	}

	/**
	 * Clears the "node" user data of every node whose first parent is a Task. It also clears the
	 * "transition" user data of every edge whose source's first parent is a Task. The edges
	 * themselves stay in the model.
	 */
	private void cleanUnusedTransitionsAndTasks(GJaxbGenericModel def, GenericModelManager manager) throws Exception {
		// Detach the runtime nodes and transitions nested inside a Task.
		for (GJaxbNode node : def.getNode()) {
			Node n = (Node) node.getDOMNode().getUserData("node");
			if (n != null) {
				GJaxbNode parent = GenericModelHelper.findFirstParent(node, def);
				if (parent != null) {
					if (parent.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Task"))) {
						node.getDOMNode().setUserData("node", null, null);
					}
				}
			}
		}
		for (GJaxbEdge edge : def.getEdge()) {
			Transition t = (Transition) edge.getDOMNode().getUserData("transition");
			// Edges without a source are left untouched, since their parent cannot be looked up.
			if (t != null && edge.getSource() != null) {
				GJaxbNode parent = GenericModelHelper.findFirstParent(edge.getSource(), def);
				if (parent != null) {
					if (parent.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Task"))) {
						edge.getDOMNode().setUserData("transition", null, null);
					}
				}
			}
		}
	}

	private List<GJaxbNode> findEndEvents(List<Node> nodes, GenericModelManager manager) {
		return manager.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "End_Event"));
	}

	private List<GJaxbNode> findStartEvents(List<Node> nodes, GenericModelManager manager) {
		return manager.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Start_Event"));
	}

	/**
	 * Keeps only nodes that still carry a runtime node, excluding Remove_Tag and Process nodes, in
	 * model order.
	 */
	private List<Node> getValidNodes(GJaxbGenericModel def, GenericModelManager manager) {
		List<Node> nodes = new ArrayList<>();
		for (GJaxbNode node : def.getNode()) {
			Node n = (Node) node.getDOMNode().getUserData("node");
			if (n != null) {
				if (!node.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Remove_Tag"))) {
					if (!node.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Process"))) {
						nodes.add(n);
					}
				}
			}
		}
		return nodes;
	}

	/**
	 * Strips the specialization suffix: "T1//spec//A" gives "T1", an id without the separator is
	 * returned as is, and null stays null.
	 */
	private static String baseTaskId(String taskId) {
		if (taskId == null) {
			return null;
		}
		int specializationSeparator = taskId.indexOf("//spec//");
		return specializationSeparator >= 0 ? taskId.substring(0, specializationSeparator) : taskId;
	}

	/**
	 * The helpers below give placeholder text for null values, so trace logging never dereferences
	 * a missing node or edge.
	 */
	private static String nodeId(GJaxbNode node) {
		return node == null ? "<null>" : node.getId();
	}

	private static String edgeType(GJaxbEdge edge) {
		return edge == null || edge.getType() == null ? "<null>" : edge.getType().toString();
	}

	private static void logEdge(String origin, GJaxbEdge edge) {
		if (edge == null) {
			LOG.trace("[PRIO-PLANS] {} edge=<null>", origin);
			return;
		}
		LOG.trace("[PRIO-PLANS] {} edgeId={} type={} sourceId={} targetId={}", origin, edge.getId(), edgeType(edge), nodeId(edge.getSource()), nodeId(edge.getTarget()));
	}

	/**
	 * Links every runtime node into its parent scope and collects the transitions touching it in a
	 * local list. That list drives the endpoint wiring and the final validation.
	 */
	private void completeLinks(GenericModelManager manager, Process process, GJaxbTDefinitions wsdl, List<Node> nodes, List<GJaxbNode> startEvents, List<GJaxbNode> endEvents, List<GJaxbEdge> plansEdges,
			String collaborationName, String knowledgeSpaceName) throws Exception {
		LOG.trace("[PRIO-PLANS] resolving links: runtimeNodes={} compilerContextEdges={}", nodes.size(), plansEdges == null ? 0 : plansEdges.size());
		if (plansEdges != null) {
			for (GJaxbEdge edge : plansEdges) {
				logEdge("compiler-context", edge);
			}
		}
		List<Transition> transitions = new ArrayList<>();
		// Each valid node must have a parent scope; a node whose parent is missing or has no
		// runtime node aborts compilation.
		for (Node task : nodes) {
			Scope scope = findParentScope(task.getModel(), manager.findModelForNode(task.getModel()));
			if (scope == null) {
				throw new Exception("Scope cannot be null");
			}
			task.setParent(scope);

			GJaxbNode taskNode = task.getModel();
			if (taskNode.getType().equals(GenericModelHelper.collab("Task"))) {
				int brokenEdgeCount = taskNode.isSetBrokenEdges() ? taskNode.getBrokenEdges().getBrokenEdge().size() : 0;
				LOG.trace("[PRIO-PLANS] resolving task id={} baseId={} name={} brokenEdges={}", taskNode.getId(), baseTaskId(taskNode.getId()), GenericModelHelper.getName(taskNode), brokenEdgeCount);

				GJaxbEdge plansEdge = null;
				// First attempt: a Plans edge from the compiler context whose target id equals the
				// task id exactly.
				List<GJaxbEdge> plans = GenericModelHelper.findEdgesByType(GenericModelHelper.collab("Plans"), plansEdges);
				for (GJaxbEdge plan : plans) {
					if (plan.getTarget() != null && plan.getTarget().getId().equals(task.getModel().getId())) {
						plansEdge = plan;
						break;
					}
				}
				// fallback: compare the base ids (without specialization suffix)
				if (plansEdge == null) {
					// Second attempt compares base ids, so task "T1//spec//A" matches a Plans edge
					// targeting "T1" or "T1//spec//B".
					String taskBaseId = baseTaskId(taskNode.getId());
					for (GJaxbEdge plan : plans) {
						if (plan.getTarget() != null && taskBaseId.equals(baseTaskId(plan.getTarget().getId()))) {
							plansEdge = plan;
							break;
						}
					}
				}
				// fallback by id
				if (plansEdge == null) {
					// Third attempt matches the edge id itself, e.g. "plans_process_T1" for task
					// "T1".
					String expectedPlansEdgeId = "plans_process_" + taskNode.getId();
					for (GJaxbEdge plan : plans) {
						if (expectedPlansEdgeId.equals(plan.getId())) {
							plansEdge = plan;
							break;
						}
					}
				}

				// Last attempt uses the first broken Plans edge stored on the task; the loop
				// before it only logs every broken edge for tracing.
				if (plansEdge == null && taskNode.isSetBrokenEdges()) {
					// fallback on a broken Plans edge of the task
					for (GJaxbNode.BrokenEdges.BrokenEdge brokenEdge : taskNode.getBrokenEdges().getBrokenEdge()) {
						GJaxbEdge be = brokenEdge.getEdge();
						LOG.trace("[PRIO-PLANS] task-broken taskId={} wrapperSourceId={} wrapperTargetId={}", taskNode.getId(), brokenEdge.getSourceId(), brokenEdge.getTargetId());
						logEdge("task-broken-edge", be);
					}
					GJaxbNode.BrokenEdges.BrokenEdge brokenPlan = GenericModelHelper.findFirstBrokenEdgeOfType(GenericModelHelper.collab("Plans"), taskNode.getBrokenEdges().getBrokenEdge());
					if (brokenPlan != null) {
						plansEdge = GenericModelHelper.cloneEdge(brokenPlan.getEdge());
					}
				}
				if (plansEdge == null) {
					LOG.error("[PRIO-PLANS] resolution failed for task id={} baseId={}; available Plans edges={}", taskNode.getId(), baseTaskId(taskNode.getId()), plans.size());
					// Compilation stops at the first task for which none of the four attempts
					// finds an edge.
					throw new Exception("No Plans edge found for task '" + taskNode.getId() + "'");
				}
				logEdge("selected-for-task-" + taskNode.getId(), plansEdge);
				// createTodoListRequest later reads this stored edge and clears its source and
				// target.
				taskNode.setUserData("plansEdge", GenericModelHelper.cloneEdge(plansEdge));
				addTaskInTodoList(task, process, collaborationName, knowledgeSpaceName);
			}
			List<GJaxbEdge> incomings = manager.findInputEdgesOfNode(taskNode);
			List<GJaxbEdge> outgoings = manager.findOutputEdgesOfNode(taskNode);
			// Here an edge's source becomes the transition's incoming node and its target the
			// outgoing node. The scope comes from the parent of the edge's source.
			for (GJaxbEdge incoming : incomings) {
				Transition incomingTransition = (Transition) incoming.getDOMNode().getUserData("transition");
				if (incomingTransition != null) {
					scope = findParentScope(incoming, manager.findModelForNode(incoming.getTarget()));
					incomingTransition.setScope(scope);
					incomingTransition.setOutgoingNode(task);
					// An edge between two valid nodes is visited from both ends, so the contains
					// check keeps it once in the list.
					if (!transitions.contains(incomingTransition)) {
						transitions.add(incomingTransition);
					}
				}
			}
			for (GJaxbEdge outgoing : outgoings) {
				Transition outgoingTransition = (Transition) outgoing.getDOMNode().getUserData("transition");
				if (outgoingTransition != null) {
					scope = findParentScope(outgoing, manager.findModelForNode(outgoing.getSource()));
					outgoingTransition.setScope(scope);
					outgoingTransition.setIncomingNode(task);
					if (!transitions.contains(outgoingTransition)) {
						transitions.add(outgoingTransition);
					}
				}
			}
		}

		// Each start event with a runtime node gets a transition with no source, registered as an
		// initial transition of its scope.
		for (GJaxbNode startEvent : startEvents) {
			Scope scope = findParentScope(startEvent, manager.findModelForNode(startEvent));
			Node n = (Node) startEvent.getDOMNode().getUserData("node");
			if (n != null) {
				Transition initTransition = this.processFactory.createTransition(scope, "defaultInitialTranstionOnStartEvent_For_" + n.getName(), null, n, new SequenceFlowBehaviour());
				n.addIncomingTransitions(initTransition);
				((ScopeBehaviour) scope.getBehaviour()).addInitialTransition(initTransition);
				transitions.add(initTransition);
			}
		}

		// Each end event with a runtime node gets a transition with no target, which the
		// validation below accepts.
		for (GJaxbNode endEvent : endEvents) {
			Scope scope = findParentScope(endEvent, manager.findModelForNode(endEvent));
			Node n = (Node) endEvent.getDOMNode().getUserData("node");
			if (n != null) {
				Transition endTransition = this.processFactory.createTransition(scope, "defaultEndedTranstionOnEndEvent_For_" + n.getName(), n, null, new SequenceFlowBehaviour());
				n.addOutgoingTransitions(endTransition);
				transitions.add(endTransition);
			}
		}

		// Reasserts each node as the endpoint of the transitions it already holds, including the
		// synthetic start and end ones.
		for (Node n : nodes) {
			for (Transition incoming : n.getIncomingTransitions()) {
				incoming.setOutgoingNode(n);
			}
			for (Transition outgoing : n.getOutgoingTransitions()) {
				outgoing.setIncomingNode(n);
			}
		}

		// Registers every collected transition on its endpoint nodes, so nodes learn of
		// transitions found only through the other end.
		for (Transition t : transitions) {
			if (t.getIncomingNode() != null) {
				t.getIncomingNode().addOutgoingTransitions(t);
			}
			if (t.getOutgoingNode() != null) {
				t.getOutgoingNode().addIncomingTransitions(t);
			}
		}

		// Message and variable declarations apply only to events whose parent scope is the Process
		// itself; events inside nested scopes add nothing.
		WSDLDefinitionsManager wsdlManager = new WSDLDefinitionsManager(new GJaxbTDefinitions[] { wsdl });
		for (GJaxbNode startEventModel : startEvents) {
			Scope scope = findParentScope(startEventModel, manager.findModelForNode(startEventModel));
			if (scope instanceof Process) {
				// Input message
				scope.getProcess().addInputMessageDefinition("runSyncRequest", new QName("http://www.gind.belmerix.fr/process/instance", "runSyncRequest"));
				scope.getProcess().addInputMessageDefinition("runASyncRequest", new QName("http://www.gind.belmerix.fr/process/instance", "runASyncRequest"));

				// First declare a state variable in the process definition
				// corresponding to the process input message.
				GJaxbElement runSyncRequestElmtDef = wsdlManager.getXSDSchemaManager().getElement(new QName("http://www.gind.belmerix.fr/process/instance", "runSync"));
				((ScopeBehaviour) scope.getBehaviour()).addVariableDefinition(new VariableDefinition("runSyncRequest", runSyncRequestElmtDef, wsdlManager.getXSDSchemaManager()));

				// Each top-level start event declares both the synchronous and asynchronous
				// request variables. Their element definitions come from the WSDL's schema.
				GJaxbElement runASyncRequestElmtDef = wsdlManager.getXSDSchemaManager().getElement(new QName("http://www.gind.belmerix.fr/process/instance", "runASync"));
				((ScopeBehaviour) scope.getBehaviour()).addVariableDefinition(new VariableDefinition("runASyncRequest", runASyncRequestElmtDef, wsdlManager.getXSDSchemaManager()));
			}
		}
		for (GJaxbNode endEventModel : endEvents) {
			Scope scope = findParentScope(endEventModel, manager.findModelForNode(endEventModel));
			if (scope instanceof Process) {
				// Output message
				scope.getProcess().addOutputMessageDefinition("runSyncResponse", new QName("http://www.gind.belmerix.fr/process/instance", "runSyncResponse"));

				// Then declare a state variable in the process definition
				// corresponding to the process output message.
				GJaxbElement runSyncResponseElmtDef = wsdlManager.getXSDSchemaManager().getElement(new QName("http://www.gind.belmerix.fr/process/instance", "runSyncResponse"));
				((ScopeBehaviour) scope.getBehaviour()).addVariableDefinition(new VariableDefinition("runSyncResponse", runSyncResponseElmtDef, wsdlManager.getXSDSchemaManager()));
			}
		}

		// Allowed: a transition without a source only when its target is a Start_Event, and one
		// without a target only when its source is an End_Event.
		for (Transition t : transitions) {
			if (t.getIncomingNode() == null && !t.getOutgoingNode().getModel().getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Start_Event"))) {
				throw new Exception("Error on transition : " + t.getModel().getId() + "\n transition: " + t + "\n source = " + t.getIncomingNode() + "\n target = " + t.getOutgoingNode());
			}
			if (t.getOutgoingNode() == null && !t.getIncomingNode().getModel().getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "End_Event"))) {
				throw new Exception("Error on transition : " + t.getModel().getId() + "\n transition: " + t + "\n source = " + t.getIncomingNode() + "\n target = " + t.getOutgoingNode());
			}
		}
		// Create process transitions.
		Transition startTransition = this.processFactory.createTransition(process, "defaultStartedTranstionOnProcess_For_" + process.getName(), null, process, new SequenceFlowBehaviour());
		// The process-level transitions are added after validation, so the loop above never checks
		// their null endpoints.
		process.addIncomingTransitions(startTransition);
		transitions.add(startTransition);
		Transition endTransition = this.processFactory.createTransition(process, "defaultEndedTranstionOnProcess_For_" + process.getName(), process, null, new SequenceFlowBehaviour());
		process.addOutgoingTransitions(endTransition);
		transitions.add(endTransition);
	}

	/**
	 * Registers the task on the process together with the request built for it.
	 */
	private void addTaskInTodoList(Node nodeTask, Process process, String collaborationName, String knowledgeSpaceName) throws FaultMessage {
		process.addDeployedTasks(nodeTask, PRIOCompiler.createTodoListRequest(nodeTask, collaborationName, knowledgeSpaceName));
	}

	/**
	 * Builds the human-task request from a clone of the task node, with ACTIVE as its only status
	 * and no process or execution instance id. Precondition: the node's model must hold the
	 * "plansEdge" user data that completeLinks stores before calling this.
	 */
	public static GJaxbAddTaskASync createTodoListRequest(Node nodeTask, String collaborationName, String knowledgeSpaceName) {
		GJaxbTask task = new GJaxbTask();
		GJaxbNode cloneNode = GenericModelHelper.cloneNode(nodeTask.getModel());
		task.setNode(cloneNode);
		task.getNode().getStatus().clear();
		task.getNode().getStatus().add(GJaxbStatusType.ACTIVE);
		task.setProcessInstanceId(null);
		task.setExecutionInstanceId(null);

		// Person assigned in diagrammer.
		GJaxbNode.BrokenEdges.BrokenEdge personDefinedInTask = null;
		// When the task carries broken edges, the first Assigned_To one supplies the assignee id
		// through its target id; otherwise no assignee is set.
		if (task.getNode().getBrokenEdges() != null) {
			personDefinedInTask = GenericModelHelper.findFirstBrokenEdgeOfType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Assigned_To"),
					task.getNode().getBrokenEdges().getBrokenEdge());
		}

		if (personDefinedInTask != null) {
			task.getAssignedToIds().add(personDefinedInTask.getTargetId());
		}

		GJaxbEdge plansEdge = (GJaxbEdge) nodeTask.getModel().getUserData("plansEdge");
		// Source and target are cleared on the stored edge, so only the edge itself is sent with
		// the task.
		plansEdge.setSource(null);
		plansEdge.setTarget(null);
		task.setPlansEdge(new GJaxbTask.PlansEdge());
		task.getPlansEdge().setEdge(plansEdge);

		GJaxbAddTaskASync humanTaskRequest = new GJaxbAddTaskASync();
		humanTaskRequest.setTask(task);
		humanTaskRequest.setCollaborationName(collaborationName);
		humanTaskRequest.setKnowledgeSpaceName(knowledgeSpaceName);
		return humanTaskRequest;
	}

	// returns null when no parent node is found
	public static Scope findParentScope(GJaxbNode child, GJaxbGenericModel model) throws Exception {
		// Casts the parent's "node" user data to Scope, so that runtime node must be a Scope. A
		// parent without that user data also yields null.
		GJaxbNode parent = GenericModelHelper.findFirstParent(child, model);
		if (parent != null && parent.getDOMNode() != null) {
			return (Scope) parent.getDOMNode().getUserData("node");
		}
		return null;
	}

	// returns null when no parent node is found
	public static Scope findParentScope(GJaxbEdge child, GJaxbGenericModel model) throws Exception {
		// Uses the parent of the edge's source, so an edge's scope is that of the node it leaves.
		GJaxbNode parent = GenericModelHelper.findFirstParent(child.getSource(), model);
		if (parent != null && parent.getDOMNode() != null) {
			return (Scope) parent.getDOMNode().getUserData("node");
		}
		return null;
	}

	/**
	 * Returns the PRIODeployer created in the constructor.
	 */
	public AbstractDeployer getDeployer() {
		return this.deployer;
	}

}
