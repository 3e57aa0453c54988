package fr.belmerix.gind.workflow.engine.expression;

/**
 * The text of an expression of the process's expression language.
 */
public class Expression {

	private final String expression;

	public Expression(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return this.expression;
	}
}
