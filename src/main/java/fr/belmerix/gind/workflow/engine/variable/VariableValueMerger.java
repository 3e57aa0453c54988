package fr.belmerix.gind.workflow.engine.variable;

import fr.belmerix.gind.workflow.engine.Execution;

/**
 * Merges the value of a CLONED variable of a branch into the execution it was forked from, at the join.
 */
public interface VariableValueMerger {

	/**
	 * @param numberOfMerge how many branches were merged before this one
	 * @return the value the parent keeps
	 */
	Object merge(String variableName, Execution childExecution, Object childValue, Execution parentExecution, Object parentValue, int numberOfMerge)
			throws Exception;
}
