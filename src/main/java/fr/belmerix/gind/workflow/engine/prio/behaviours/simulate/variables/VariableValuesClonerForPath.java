/*
 * Gives a child a copy of a parent's path value: a new list holding the parent's nodes, so later
 * changes to either list leave the other unchanged.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.simulate.variables;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.engine.variable.VariableValueCloner;

import java.util.ArrayList;
import java.util.List;

public class VariableValuesClonerForPath implements VariableValueCloner {


	@SuppressWarnings("unchecked")
	public Object clone(Object parentValue) throws Exception {
		List<GJaxbNode> newPath = new ArrayList<>();
		// Null, non-list or empty input gives a new empty list; the copy is shallow, since both
		// lists share the same node objects.
		if (parentValue != null && parentValue instanceof List<?> && !((List<GJaxbNode>) parentValue).isEmpty()) {
			newPath.addAll((List<GJaxbNode>) parentValue);
		}
		return newPath;

	}
}
