// Stand-in for the platform's KPIL indicators: the range strategy "max", the highest bound.
package fr.belmerix.gind.indicators.plugin;

import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;

import java.util.List;

public class MaxRangeStrategy extends AbstractIndicatorRangeStrategyPlugin {

	@Override
	public String getName() {
		return "max";
	}

	@Override
	protected float pick(List<GJaxbRange> ranges) {
		return (float) ranges.stream().mapToDouble(GJaxbRange::getMax).max().getAsDouble();
	}
}
