package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;

/**
 * A node holding other nodes: its body, started by its initial transitions and played as many times as its
 * behaviour's iterations.
 */
public class Scope extends Node {

	public Scope(Scope parent, String name, ScopeBehaviour behaviour) {
		super(parent, name, behaviour);
	}
}
