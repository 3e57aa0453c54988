// Stand-in for the platform's KPIL indicators: a strategy picking one value out of a range.
package fr.belmerix.gind.indicators.plugin;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;

import java.util.List;

/**
 * Picks the value to simulate out of a theoretical value: the precise value when there is one, else one taken
 * from the ranges by the strategy. Strategies are found through ServiceLoader.
 */
public abstract class AbstractIndicatorRangeStrategyPlugin {

	/**
	 * @return the name the strategy is chosen by (the request parameter rangeStrategyName)
	 */
	public abstract String getName();

	protected abstract float pick(List<GJaxbRange> ranges);

	public Float findValidTheoricalValue(GJaxbIndicatorValueType value) throws Exception {
		if (value.getTheoricValue().isSetPrecise()) {
			return value.getTheoricValue().getPrecise();
		}
		if (!value.getTheoricValue().isSetRanges()) {
			throw new Exception("No theoretical value to pick from");
		}
		return this.pick(value.getTheoricValue().getRanges());
	}
}
