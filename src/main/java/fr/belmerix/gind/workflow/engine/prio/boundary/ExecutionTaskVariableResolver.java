package fr.belmerix.gind.workflow.engine.prio.boundary;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.ll.interpretor.LLInterpretor;
import fr.belmerix.gind.ll.interpretor.TaskVariableResolver;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.variable.VariableValue;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Resolves the names of a condition against the variables of the live execution: "variable" or
 * "variable.child...", the text of the element reached (a number when it reads as one).
 */
public class ExecutionTaskVariableResolver implements TaskVariableResolver {

	private final Execution execution;

	public ExecutionTaskVariableResolver(Execution execution) {
		this.execution = execution;
	}

	/**
	 * @return the simple value of the name, or null when there is none (no such variable or child, or an element
	 *         holding other elements)
	 */
	@Override
	public Object resolve(String name) {
		String[] path = name.split("\\.");
		VariableValue variable = this.execution.getVariableValue(path[0]);
		Object value = variable == null ? null : variable.getValue(this.execution);
		if (!(value instanceof Element element)) {
			return path.length == 1 ? value : null;
		}
		for (int i = 1; i < path.length; i++) {
			List<Element> children = DOMUtil.getInstance().findElementsByNameWithoutNS(element, path[i], false);
			if (children.isEmpty()) {
				return null;
			}
			element = children.get(0);
		}
		if (!DOMUtil.getInstance().getElements(element).isEmpty()) {
			return null;
		}
		return LLInterpretor.number(element.getTextContent());
	}
}
