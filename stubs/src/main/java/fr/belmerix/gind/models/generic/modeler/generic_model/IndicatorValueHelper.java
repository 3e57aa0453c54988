// Stand-in for the platform's generic modeler: reading of metric values written in model properties.
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;

public class IndicatorValueHelper {

	/**
	 * @param value a precise value ("12"), a range ("[10,14]"), or null or blank for 0
	 * @return the value as the theoretical value of an indicator
	 */
	public static GJaxbIndicatorValueType parseMetricValue(String value) {
		GJaxbTheoricValue theoric = new GJaxbTheoricValue();
		String v = value == null ? "" : value.trim();
		if (v.startsWith("[") && v.endsWith("]")) {
			String[] bounds = v.substring(1, v.length() - 1).split(",");
			GJaxbRange range = new GJaxbRange();
			range.setMin(Float.valueOf(bounds[0].trim()));
			range.setMax(Float.valueOf(bounds[1].trim()));
			theoric.getRanges().add(range);
		} else {
			theoric.setPrecise(v.isEmpty() ? 0f : Float.valueOf(v));
		}
		GJaxbIndicatorValueType res = new GJaxbIndicatorValueType();
		res.setTheoricValue(theoric);
		return res;
	}
}
