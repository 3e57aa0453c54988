package fr.belmerix.gind.workflow.engine.variable;

import fr.belmerix.gind.workflow.engine.Execution;

/**
 * The value of a variable in an execution, with the definition it was created by.
 */
public class VariableValue {

	private final VariableDefinition definition;

	private volatile Object value;

	public VariableValue(VariableDefinition definition, Object value) {
		this.definition = definition;
		this.value = value;
	}

	public VariableDefinition getDefinition() {
		return this.definition;
	}

	/**
	 * @return the stored value itself (callers change elements in place)
	 */
	public Object getValue(Execution... executions) {
		return this.value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
