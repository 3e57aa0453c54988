// Stand-in for the platform's KPIL indicators: the range strategy "min", the lowest bound.
package fr.belmerix.gind.indicators.plugin;

import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;

import java.util.List;

public class MinRangeStrategy extends AbstractIndicatorRangeStrategyPlugin {

	@Override
	public String getName() {
		return "min";
	}

	@Override
	protected float pick(List<GJaxbRange> ranges) {
		return (float) ranges.stream().mapToDouble(GJaxbRange::getMin).min().getAsDouble();
	}
}
