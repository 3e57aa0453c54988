package fr.belmerix.gind.workflow.engine.variable;

/**
 * Copies the value of a CLONED variable into a branch when an execution forks.
 */
public interface VariableValueCloner {

	Object clone(Object parentValue) throws Exception;
}
