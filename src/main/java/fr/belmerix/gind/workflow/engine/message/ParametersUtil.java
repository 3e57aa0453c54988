package fr.belmerix.gind.workflow.engine.message;

import fr.belmerix.gind.process.instance.GJaxbParameter;

import java.util.List;

public class ParametersUtil {

	/**
	 * @return the parameter of that name, or null
	 */
	public static GJaxbParameter getParameterByName(List<GJaxbParameter> parameters, String name) {
		return parameters.stream().filter(p -> name.equals(p.getName())).findFirst().orElse(null);
	}
}
