// Stand-in for the platform's KPIL indicators: the range strategy "mean", the mean of the middles of the ranges.
package fr.belmerix.gind.indicators.plugin;

import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;

import java.util.List;

public class MeanRangeStrategy extends AbstractIndicatorRangeStrategyPlugin {

	@Override
	public String getName() {
		return "mean";
	}

	@Override
	protected float pick(List<GJaxbRange> ranges) {
		return (float) ranges.stream().mapToDouble(r -> (r.getMin() + r.getMax()) / 2).average().getAsDouble();
	}
}
