package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of a process: a task, an event, a gateway... run by its behaviour, linked to the others by transitions,
 * held by a scope.
 */
public class Node {

	/** The nodes this one holds (for a scope), by name. */
	public Map<String, Node> childNodes = new ConcurrentHashMap<>();

	private String name;
	private Scope parent = null;
	private AbstractBehaviour behaviour = null;
	private GJaxbNode model = null;
	private final List<Transition> incomingTransitions = new CopyOnWriteArrayList<>();
	private final List<Transition> outgoingTransitions = new CopyOnWriteArrayList<>();

	public Node(Scope parent, String name, AbstractBehaviour behaviour) {
		this.name = name;
		if (behaviour != null) {
			this.setBehaviour(behaviour);
		}
		if (parent != null) {
			this.setParent(parent);
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GJaxbNode getModel() {
		return this.model;
	}

	public void setModel(GJaxbNode model) {
		this.model = model;
	}

	public AbstractBehaviour getBehaviour() {
		return this.behaviour;
	}

	public void setBehaviour(AbstractBehaviour behaviour) {
		this.behaviour = behaviour;
		behaviour.setNode(this);
	}

	public Scope getParent() {
		return this.parent;
	}

	public boolean hasParent() {
		return this.parent != null;
	}

	/**
	 * Moves the node into the scope (registered in its child nodes).
	 */
	public void setParent(Scope parent) {
		if (this.parent != null && this.parent != parent) {
			this.parent.childNodes.values().remove(this);
		}
		this.parent = parent;
		if (parent != null) {
			parent.childNodes.put(this.name, this);
		}
	}

	/**
	 * @return the process holding this node (a process is its own), or null for a node held by none
	 */
	public Process getProcess() {
		for (Node n = this; n != null; n = n.getParent()) {
			if (n instanceof Process p) {
				return p;
			}
		}
		return null;
	}

	/**
	 * @return the nearest scope holding this node; a scope held by none is its own
	 */
	public Scope getFirstScope() {
		if (this.parent != null) {
			return this.parent;
		}
		return this instanceof Scope s ? s : null;
	}

	public List<Transition> getIncomingTransitions() {
		return this.incomingTransitions;
	}

	public List<Transition> getOutgoingTransitions() {
		return this.outgoingTransitions;
	}

	public void addIncomingTransitions(Transition transition) {
		if (!this.incomingTransitions.contains(transition)) {
			this.incomingTransitions.add(transition);
		}
	}

	public void addOutgoingTransitions(Transition transition) {
		if (!this.outgoingTransitions.contains(transition)) {
			this.outgoingTransitions.add(transition);
		}
	}

	public void removeIncomingTransitions(String transitionName) {
		this.incomingTransitions.removeIf(t -> transitionName.equals(t.getName()));
	}

	public void removeOutgoingTransitions(String transitionName) {
		this.outgoingTransitions.removeIf(t -> transitionName.equals(t.getName()));
	}

	@Override
	public String toString() {
		return this.name;
	}
}
