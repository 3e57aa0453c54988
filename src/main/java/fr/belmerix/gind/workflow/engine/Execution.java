package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.boundary.EventFlowHandler;
import fr.belmerix.gind.workflow.engine.interfaces.ProcessBehaviourItf;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;
import fr.belmerix.gind.workflow.engine.variable.VariableValue;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A thread of a process instance. The top execution is the instance: it holds what all its executions share
 * (the instance status, the activity statuses, the executions that went through each transition). An execution
 * moves from node to node along transitions; where several transitions are followed it forks child executions,
 * one per branch, and waits for them: they are merged back into it where they join, or when they are all over.
 */
public class Execution {

	private static final Logger LOG = LoggerFactory.getLogger(Execution.class);

	public enum Status {
		STARTED, ENDED, CRASHED, STOPPED
	}

	/** The threads of the branches. */
	private static final ExecutorService BRANCHES = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "branch");
		t.setDaemon(true);
		return t;
	});

	private final String name;
	private final List<Execution> parents = new CopyOnWriteArrayList<>();
	private final List<Execution> childExecutions = new CopyOnWriteArrayList<>();
	private volatile Map<String, Object> context = Collections.synchronizedMap(new HashMap<>());
	private volatile Status status = Status.STARTED;
	private volatile Throwable exception = null;
	private volatile boolean processCorrectlyEnded = false;
	private volatile Node currentNode = null;
	private String monitoringTopExecutionName = null;
	private final Map<String, VariableValue> variables = new ConcurrentHashMap<>();
	private final Map<Transition, List<Execution>> cachedExecutionsByTransition = new ConcurrentHashMap<>();
	private final Map<AbstractBehaviour, AbstractBehaviour.Status> activityStatuses = new ConcurrentHashMap<>();
	private final Map<Node, Map<String, GJaxbIndicatorValueType>> cachedIndicatorValues = new ConcurrentHashMap<>();

	/** The transitions a behaviour chose to follow (next), in place of its controller's choice. */
	private List<Transition> chosenTransitions = null;
	/** A node this execution is to run alone on, without waiting for the other flows into it. */
	private Node aloneOn = null;
	/** The fork this execution is a branch of, while it is where the branches of that fork join. */
	private Fork fork = null;
	/** For a branch, the values of the CLONED variables when it was forked, by name. */
	private final Map<String, Object> valuesAtFork = new HashMap<>();

	public Execution(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	// ---- tree

	public Execution getTopParent() {
		Execution e = this;
		while (!e.parents.isEmpty()) {
			e = e.parents.get(0);
		}
		return e;
	}

	public List<Execution> getParents() {
		return this.parents;
	}

	public void addParent(Execution parent) {
		this.parents.add(parent);
		parent.childExecutions.add(this);
	}

	public List<Execution> getChildExecutions() {
		return this.childExecutions;
	}

	public Execution[] getAllChildExecutionsRecursively() {
		List<Execution> all = new ArrayList<>();
		for (Execution child : this.childExecutions) {
			all.add(child);
			all.addAll(Arrays.asList(child.getAllChildExecutionsRecursively()));
		}
		return all.toArray(new Execution[0]);
	}

	// ---- status

	public Status getStatus() {
		return this.status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public void setProcessCorrectlyEnded(boolean processCorrectlyEnded) {
		this.processCorrectlyEnded = processCorrectlyEnded;
	}

	public Node getCurrentNode() {
		return this.currentNode;
	}

	public void setMonitoringTopExecutionName(String monitoringTopExecutionName) {
		this.monitoringTopExecutionName = monitoringTopExecutionName;
	}

	/**
	 * @return the name the monitoring shows this execution's progress under
	 */
	public String getMonitoringExecutionName() {
		return this.monitoringTopExecutionName != null ? this.monitoringTopExecutionName : this.getTopParent().getName();
	}

	public Map<String, Object> getContext() {
		return this.context;
	}

	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

	public void setStatusActivity(AbstractBehaviour behaviour, AbstractBehaviour.Status status) {
		this.getTopParent().activityStatuses.put(behaviour, status);
	}

	/**
	 * @return the status of the behaviour in this process instance, INACTIVE when it was never reached
	 */
	public AbstractBehaviour.Status getActivityStatus(AbstractBehaviour behaviour) {
		return this.getTopParent().activityStatuses.getOrDefault(behaviour, AbstractBehaviour.Status.INACTIVE);
	}

	/**
	 * @return the executions (live or dead) that went through each transition, on the top execution
	 */
	public Map<Transition, List<Execution>> getCachedExecutionsByTransition() {
		return this.cachedExecutionsByTransition;
	}

	public void addCachedExecutionsByTransition(Transition transition, Execution execution) {
		this.cachedExecutionsByTransition.computeIfAbsent(transition, t -> new CopyOnWriteArrayList<>()).add(execution);
	}

	public Map<Node, Map<String, GJaxbIndicatorValueType>> getCachedIndicatorValues() {
		return this.cachedIndicatorValues;
	}

	// ---- variables

	/**
	 * @return the value of the variable seen from this execution (its own, or one of its ancestors'), or null
	 */
	public VariableValue getVariableValue(String name) {
		for (Execution e = this; e != null; e = e.parents.isEmpty() ? null : e.parents.get(0)) {
			VariableValue v = e.variables.get(name);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Creates the variable in this execution, with a copy of the given element.
	 */
	public void initializeVariable(VariableDefinition definition, Object value) throws Exception {
		Object v = value;
		if (value instanceof Element e) {
			v = definition.getCloner() != null ? definition.getCloner().clone(e) : DOMUtil.getInstance().createDocumentFromElement(e).getDocumentElement();
		}
		this.variables.put(definition.getName(), new VariableValue(definition, v));
	}

	/**
	 * Replaces the value of an existing variable.
	 */
	public void assignVariableValue(String name, Object value) throws Exception {
		VariableValue v = this.getVariableValue(name);
		if (v == null) {
			throw new Exception("Unknown variable '" + name + "' in " + this.name);
		}
		v.setValue(value);
	}

	/**
	 * Sets the value of the variable, created in this execution if it has none yet.
	 */
	public void putVariableValue(VariableDefinition definition, Object value) throws Exception {
		VariableValue v = this.getVariableValue(definition.getName());
		if (v != null) {
			v.setValue(value);
		} else {
			this.variables.put(definition.getName(), new VariableValue(definition, value));
		}
	}

	/**
	 * This execution sees the very values of the variables the source sees.
	 */
	public void shareVariableValuesFrom(Execution source) {
		source.visibleVariables().forEach(this.variables::putIfAbsent);
	}

	/**
	 * @return by name, the variables this execution sees: its own, then its ancestors' not hidden by a nearer one
	 */
	private Map<String, VariableValue> visibleVariables() {
		Map<String, VariableValue> visible = new LinkedHashMap<>();
		for (Execution e = this; e != null; e = e.parents.isEmpty() ? null : e.parents.get(0)) {
			e.variables.forEach(visible::putIfAbsent);
		}
		return visible;
	}

	// ---- moving

	/**
	 * The execution will follow these transitions (none: its branch ends), in place of those its node's controller
	 * would choose.
	 */
	public void next(Transition... transitions) {
		List<Transition> chosen = new ArrayList<>();
		if (transitions != null) {
			Arrays.stream(transitions).filter(Objects::nonNull).forEach(chosen::add);
		}
		this.chosenTransitions = chosen;
	}

	/**
	 * The execution does not wait at that node for the other flows into it.
	 */
	public void startsAloneOn(Node node) {
		this.aloneOn = node;
	}

	/**
	 * Runs the execution along the transitions it was given (next), on this thread, until its branch is over.
	 *
	 * @param restartFromBeginning callers pass false: the run goes on from the transitions given
	 * @param inNewThread callers pass false: the run takes this thread
	 * @param endListener callers give none (null): the caller learns the end when run returns
	 */
	public void run(boolean restartFromBeginning, boolean inNewThread, Object endListener) throws Exception {
		List<Transition> transitions = this.chosenTransitions == null ? List.of() : this.chosenTransitions;
		this.chosenTransitions = null;
		try {
			this.walk(transitions);
			this.status = Status.ENDED;
		} catch (Throwable e) {
			this.status = Status.CRASHED;
			this.exception = e;
			throw e;
		}
	}

	/**
	 * Runs the process instance of this top execution on the request: the request goes into the variable of the
	 * process's input message, the process runs to its end, and the reply is built from the variable of its output
	 * message.
	 *
	 * @return the reply
	 */
	public Element start(Process process, Document request) throws Exception {
		ScopeBehaviour behaviour = (ScopeBehaviour) process.getBehaviour();
		try {
			String input = inputVariableOf(process, request);
			this.putVariableValue(behaviour.findVariableDefinition(input), request.getDocumentElement());
			behaviour.addSpecificInputVariableFromPayload(request, this);
			this.currentNode = process;
			this.runScope(process);
			if (this.status == Status.CRASHED || this.status == Status.STOPPED) {
				throw new Exception("The process instance " + this.name + " is " + this.status, this.exception);
			}
			ScopeBehaviour.saveResponse(this);
			String output = process.getOutputMessageDefinitions().keySet().iterator().next();
			Element reply = DOMUtil.getInstance().createDocumentFromElement((Element) this.getVariableValue(output).getValue(this)).getDocumentElement();
			if (behaviour instanceof ProcessBehaviourItf p) {
				reply = p.createSpecificOutputVariableFromModel(process, this, reply);
			}
			this.status = Status.ENDED;
			return reply;
		} catch (Throwable e) {
			this.status = Status.CRASHED;
			if (this.exception == null) {
				this.exception = e;
			}
			throw e;
		}
	}

	/**
	 * @return the input variable of the process whose message carries the request's root element
	 */
	private static String inputVariableOf(Process process, Document request) throws Exception {
		QName root = new QName(request.getDocumentElement().getNamespaceURI(), request.getDocumentElement().getLocalName());
		WSDLDefinitionsManager wsdl = new WSDLDefinitionsManager(process.getWsdl());
		for (Map.Entry<String, QName> input : process.getInputMessageDefinitions().entrySet()) {
			GJaxbTMessage message = wsdl.getMessage(input.getValue());
			if (message != null && message.getPart().stream().anyMatch(p -> root.equals(p.getElement()))) {
				return input.getKey();
			}
		}
		throw new Exception("The process " + process.getName() + " receives no " + root);
	}

	private boolean isOver() {
		return this.getTopParent().status != Status.STARTED;
	}

	/**
	 * Plays the scope: started, its body as many times as its iterations (a pass ends when a branch comes back to
	 * the scope or leaves it), ended.
	 *
	 * @return the transitions that follow the scope
	 */
	private List<Transition> runScope(Scope scope) throws Exception {
		ScopeBehaviour behaviour = (ScopeBehaviour) scope.getBehaviour();
		EventFlowHandler eventFlows = ScopeBehaviour.getEventFlowHandler();
		Fork outerFork = this.fork;
		// the branches inside the scope join among themselves
		this.fork = null;
		try {
			this.setStatusActivity(behaviour, AbstractBehaviour.Status.STARTED);
			behaviour.executeOnStarted(this);
			List<Transition> exits = List.of();
			int iterations = Math.max(1, behaviour.getIterations());
			for (int i = 1; i <= iterations && !this.isOver(); i++) {
				behaviour.iterationStarted(this, i);
				this.currentNode = scope;
				Outcome end = this.walk(behaviour.getInitialTransitions());
				this.currentNode = scope;
				behaviour.iterationEnded(this, i);
				if (!end.exits().isEmpty()) {
					exits = end.exits();
					break;
				}
			}
			if (scope instanceof Process && eventFlows != null) {
				eventFlows.awaitPendingCorrectives(this);
			}
			behaviour.executeOnEnded(this);
			this.setStatusActivity(behaviour, AbstractBehaviour.Status.ENDED);
			if (eventFlows != null) {
				eventFlows.scopeFinished(this, scope);
			}
			if (!exits.isEmpty()) {
				return exits;
			}
			return List.of(behaviour.getTransitionController().seletNextValidOutgoingTransitions(this, scope));
		} finally {
			this.fork = outerFork;
		}
	}

	/**
	 * Runs the node for this execution.
	 *
	 * @return the transitions to follow after it
	 */
	private List<Transition> executeNode(Node node) throws Exception {
		if (node instanceof Scope scope) {
			return this.runScope(scope);
		}
		AbstractBehaviour behaviour = node.getBehaviour();
		this.chosenTransitions = null;
		behaviour.execute(this);
		List<Transition> chosen = this.chosenTransitions;
		this.chosenTransitions = null;
		if (chosen != null) {
			return chosen;
		}
		return List.of(behaviour.getTransitionController().seletNextValidOutgoingTransitions(this, node));
	}

	/** Where a branch stopped. */
	private record Outcome(Kind kind, List<Transition> exits) {

		enum Kind {
			/** the branch is over */
			END,
			/** the branch came back to its scope, or left it (exits) */
			SCOPE_END,
			/** the branch waits at a join for other branches */
			PARKED,
			/** the branch completed a join: the execution it was forked from goes on */
			JOINED
		}

		static final Outcome END = new Outcome(Kind.END, List.of());
		static final Outcome PARKED = new Outcome(Kind.PARKED, List.of());
		static final Outcome JOINED = new Outcome(Kind.JOINED, List.of());
	}

	/**
	 * Moves the execution along the transitions, running the nodes it reaches, until its branch stops.
	 */
	private Outcome walk(List<Transition> transitions) throws Exception {
		List<Transition> next = transitions;
		while (true) {
			if (this.isOver() || next.isEmpty()) {
				return Outcome.END;
			}
			List<Transition> exits = next.stream().filter(t -> t.getIncomingNode() != this.currentNode && this.isAncestor(t.getIncomingNode())).toList();
			if (!exits.isEmpty()) {
				return new Outcome(Outcome.Kind.SCOPE_END, exits);
			}
			if (next.stream().anyMatch(t -> this.isAncestor(t.getOutgoingNode()))) {
				return new Outcome(Outcome.Kind.SCOPE_END, List.of());
			}
			Node node;
			if (next.size() > 1) {
				Fork f = this.fork(next);
				if (f.outcome != null) {
					return f.outcome;
				}
				node = f.joinNode;
			} else {
				Transition t = next.get(0);
				this.getTopParent().addCachedExecutionsByTransition(t, this);
				node = t.getBehaviour().follow(this, t);
				if (node == null) {
					return Outcome.END;
				}
				if (node == this.aloneOn) {
					this.aloneOn = null;
				} else if (this.fork != null && node.getIncomingTransitions().size() > 1) {
					Transition[] remaining = node.getBehaviour().getTransitionController().findOtherRemainingValidIncomingTransitions(this, node);
					if (remaining.length > 0) {
						return this.fork.arrive(this, t, node, remaining);
					}
				}
			}
			this.currentNode = node;
			next = this.executeNode(node);
		}
	}

	/**
	 * @return true when the node is a scope holding the current node
	 */
	private boolean isAncestor(Node node) {
		if (!(node instanceof Scope) || this.currentNode == null) {
			return false;
		}
		for (Node n = this.currentNode.getParent(); n != null; n = n.getParent()) {
			if (n == node) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs one child execution per transition, each on its own thread, and waits until their branches join (this
	 * execution then goes on from the join) or are all over.
	 */
	private Fork fork(List<Transition> transitions) throws Exception {
		Fork f = new Fork();
		List<Execution> children = new ArrayList<>();
		for (int i = 0; i < transitions.size(); i++) {
			Execution child = new Execution(this.name + "." + (i + 1));
			child.addParent(this);
			child.context = this.context;
			child.currentNode = this.currentNode;
			child.fork = f;
			this.cloneVariablesInto(child);
			children.add(child);
		}
		f.children.addAll(children);
		for (int i = 0; i < transitions.size(); i++) {
			Execution child = children.get(i);
			Transition t = transitions.get(i);
			BRANCHES.execute(() -> child.runBranch(t, f));
		}
		synchronized (f) {
			while (f.joinNode == null && f.terminated < f.children.size() && !this.isOver()) {
				f.wait(100);
			}
			if (this.isOver()) {
				f.outcome = Outcome.END;
				return f;
			}
			if (f.joinNode == null && !f.arrivals.isEmpty()) {
				// the other branches of the join died: the join goes on with those that arrived
				Map.Entry<Node, Map<Transition, Execution>> join = f.arrivals.entrySet().iterator().next();
				f.joinNode = join.getKey();
				f.joined = new ArrayList<>(join.getValue().values());
			}
			if (f.joinNode != null) {
				this.merge(f.joined);
			} else {
				this.merge(children);
				f.outcome = f.scopeEnd != null ? f.scopeEnd : Outcome.END;
			}
			return f;
		}
	}

	/**
	 * Runs the branch of a child execution along the transition.
	 */
	private void runBranch(Transition transition, Fork f) {
		Outcome outcome = Outcome.END;
		try {
			outcome = this.walk(List.of(transition));
		} catch (Throwable e) {
			LOG.error("branch {} crashed", this.name, e);
			Execution top = this.getTopParent();
			top.exception = e;
			top.status = Status.CRASHED;
			this.status = Status.CRASHED;
		}
		f.terminated(outcome);
	}

	/**
	 * Each CLONED variable this execution sees gets a copy of its own in the child.
	 */
	private void cloneVariablesInto(Execution child) throws Exception {
		for (VariableValue v : this.visibleVariables().values()) {
			VariableDefinition def = v.getDefinition();
			if (def.getMode() == VariableDefinition.Mode.CLONED) {
				Object value = v.getValue(this);
				if (value != null) {
					child.valuesAtFork.put(def.getName(), value);
				}
				child.variables.put(def.getName(), new VariableValue(def, def.getCloner() != null ? def.getCloner().clone(value) : value));
			}
		}
	}

	/**
	 * Merges the CLONED variables of the children into this execution (their merger if they have one, else the
	 * child's value when the branch changed it), then ends the children.
	 */
	private void merge(List<Execution> children) throws Exception {
		int n = 0;
		for (Execution child : children) {
			List<VariableValue> values = new ArrayList<>(child.variables.values());
			values.sort((a, b) -> Boolean.compare(a.getDefinition().getMerger() == null, b.getDefinition().getMerger() == null));
			for (VariableValue childValue : values) {
				VariableDefinition def = childValue.getDefinition();
				if (def.getMode() != VariableDefinition.Mode.CLONED) {
					continue;
				}
				if (def.getMerger() == null && same(childValue.getValue(child), child.valuesAtFork.get(def.getName()))) {
					continue;
				}
				VariableValue mine = this.getVariableValue(def.getName());
				Object parentValue = mine == null ? null : mine.getValue(this);
				Object merged = def.getMerger() != null ? def.getMerger().merge(def.getName(), child, childValue.getValue(child), this, parentValue, n)
						: childValue.getValue(child);
				if (mine == null) {
					this.variables.put(def.getName(), new VariableValue(def, merged));
				} else {
					mine.setValue(merged);
				}
			}
			child.status = Status.ENDED;
			n++;
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof org.w3c.dom.Node x && b instanceof org.w3c.dom.Node y) {
			return x.isEqualNode(y);
		}
		return Objects.equals(a, b);
	}

	/**
	 * The branches of a fork: where they arrived at joins, how many are over.
	 */
	private static final class Fork {

		final List<Execution> children = new CopyOnWriteArrayList<>();
		/** by join node, the branches arrived there, by the transition they came through */
		final Map<Node, Map<Transition, Execution>> arrivals = new LinkedHashMap<>();
		int terminated = 0;
		Outcome scopeEnd = null;
		Node joinNode = null;
		List<Execution> joined = null;
		/** when the forking execution does not go on from a join: how its branch stops */
		Outcome outcome = null;

		/**
		 * The branch arrives at the join through the transition; the join is complete when every remaining
		 * transition has had its branch arrive.
		 */
		synchronized Outcome arrive(Execution branch, Transition transition, Node node, Transition[] remaining) {
			Map<Transition, Execution> arrived = this.arrivals.computeIfAbsent(node, n -> new LinkedHashMap<>());
			arrived.put(transition, branch);
			if (this.joinNode == null && arrived.keySet().containsAll(Arrays.asList(remaining))) {
				this.joinNode = node;
				this.joined = new ArrayList<>(arrived.values());
				this.arrivals.remove(node);
				return Outcome.JOINED;
			}
			return Outcome.PARKED;
		}

		synchronized void terminated(Outcome outcome) {
			this.terminated++;
			if (outcome.kind() == Outcome.Kind.SCOPE_END && (this.scopeEnd == null || this.scopeEnd.exits().isEmpty())) {
				this.scopeEnd = outcome;
			}
			this.notifyAll();
		}
	}

	@Override
	public String toString() {
		return this.name;
	}
}
