package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.TransitionBehaviour;
import fr.belmerix.gind.workflow.engine.expression.ExpressionEvaluator;

/**
 * Creates the parts of a process, each bound to its behaviour.
 */
public class ProcessFactory {

	public Process createProcess(String name, ExpressionEvaluator expressionEvaluator) throws Exception {
		ScopeBehaviour behaviour = new ScopeBehaviour();
		behaviour.setExpressionEvaluator(expressionEvaluator);
		return new Process(name, behaviour);
	}

	public Scope createScope(Scope parent, String name, ExpressionEvaluator expressionEvaluator) throws Exception {
		ScopeBehaviour behaviour = new ScopeBehaviour();
		behaviour.setExpressionEvaluator(expressionEvaluator);
		return new Scope(parent, name, behaviour);
	}

	public Node createNode(Scope parent, String name, AbstractBehaviour behaviour) {
		return new Node(parent, name, behaviour);
	}

	public Transition createTransition(Scope scope, String name, Node incoming, Node outgoing, TransitionBehaviour behaviour) {
		return new Transition(scope, name, incoming, outgoing, behaviour);
	}
}
