/*
 * Returns the first indicator in the list whose name equals the given name, or null when none
 * matches.
 */
package fr.belmerix.gind.workflow.engine.prio.utils;

import fr.belmerix.gind.models.process.simulation.results.GJaxbIndicator;

import java.util.List;

public class ProcessInstanceIndicatorHelper {

	public static GJaxbIndicator findIndicator(String name, List<GJaxbIndicator> params) {
		for (GJaxbIndicator p : params) {
			if (name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}
}
