// Stand-in for the platform's KPIL indicators: an indicator, by its definition.
package fr.belmerix.gind.indicators;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;

import javax.xml.namespace.QName;

public class Indicator {

	/**
	 * What an indicator is: its name (the property holding its value in a node), the concept it is measured on,
	 * how it is aggregated over a process, and, for a calculated indicator, its expression.
	 */
	public static class Definition {

		private final String name;
		private final QName concept;
		private final GJaxbAggregationType aggregationType;
		private final String expression;

		public Definition(String name, QName concept, GJaxbAggregationType aggregationType, String expression) {
			this.name = name;
			this.concept = concept;
			this.aggregationType = aggregationType;
			this.expression = expression;
		}

		public String getName() {
			return this.name;
		}

		public QName getConcept() {
			return this.concept;
		}

		public GJaxbAggregationType getAggregationType() {
			return this.aggregationType;
		}

		/**
		 * @return the JEXL expression over the node's numeric properties, or null
		 */
		public String getExpression() {
			return this.expression;
		}
	}

	private final Definition definition;

	public Indicator(Definition definition) {
		this.definition = definition;
	}

	public Definition getDefinition() {
		return this.definition;
	}

	/**
	 * @return the theoretical value as a property value: "12" when precise, "[10,14]" for a range (the inverse of
	 *         IndicatorValueHelper.parseMetricValue)
	 */
	public static String toString(GJaxbIndicatorValueType value) {
		if (value.getTheoricValue().isSetPrecise()) {
			return format(value.getTheoricValue().getPrecise());
		}
		GJaxbRange range = value.getTheoricValue().getRanges().get(0);
		return "[" + format(range.getMin()) + "," + format(range.getMax()) + "]";
	}

	private static String format(float f) {
		return f == Math.rint(f) ? String.valueOf((long) f) : String.valueOf(f);
	}
}
