package fr.belmerix.gind.workflow.engine.expression;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;

/**
 * Evaluates expressions over the variables of an execution.
 */
public interface ExpressionEvaluator {

	/**
	 * @param definition the model of the process being compiled
	 */
	void setDefinition(GJaxbGenericModel definition);

	/**
	 * Assigns the value of the right expression to what the left one designates.
	 */
	void affect(Execution execution, Node node, String left, String right) throws Exception;

	/**
	 * @return the node the expression designates, or null
	 */
	org.w3c.dom.Node evaluateAsNode(Execution execution, Expression expression, Node node) throws Exception;
}
