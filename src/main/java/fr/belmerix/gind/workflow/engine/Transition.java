package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.workflow.engine.behaviours.TransitionBehaviour;

/**
 * A flow from a node (null for the initial transition of a scope) to another (null for an end transition).
 */
public class Transition {

	private Scope scope;
	private final String name;
	private Node incomingNode;
	private Node outgoingNode;
	private final TransitionBehaviour behaviour;
	private GJaxbEdge model = null;

	public Transition(Scope scope, String name, Node incomingNode, Node outgoingNode, TransitionBehaviour behaviour) {
		this.scope = scope;
		this.name = name;
		this.incomingNode = incomingNode;
		this.outgoingNode = outgoingNode;
		this.behaviour = behaviour;
	}

	public String getName() {
		return this.name;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	public Node getIncomingNode() {
		return this.incomingNode;
	}

	public void setIncomingNode(Node incomingNode) {
		this.incomingNode = incomingNode;
	}

	public Node getOutgoingNode() {
		return this.outgoingNode;
	}

	public void setOutgoingNode(Node outgoingNode) {
		this.outgoingNode = outgoingNode;
	}

	public TransitionBehaviour getBehaviour() {
		return this.behaviour;
	}

	/**
	 * @return the edge of the model, or null for the transitions the compiler adds
	 */
	public GJaxbEdge getModel() {
		return this.model;
	}

	public void setModel(GJaxbEdge model) {
		this.model = model;
	}

	@Override
	public String toString() {
		return this.name + " (" + this.incomingNode + " -> " + this.outgoingNode + ")";
	}
}
