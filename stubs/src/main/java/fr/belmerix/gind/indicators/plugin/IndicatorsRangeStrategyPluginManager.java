// Stand-in for the platform's KPIL indicators: the range strategies found through ServiceLoader.
package fr.belmerix.gind.indicators.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class IndicatorsRangeStrategyPluginManager {

	private final Map<String, AbstractIndicatorRangeStrategyPlugin> rangeStrategies = new HashMap<>();

	public IndicatorsRangeStrategyPluginManager() {
		ServiceLoader.load(AbstractIndicatorRangeStrategyPlugin.class).forEach(s -> this.rangeStrategies.put(s.getName(), s));
	}

	/**
	 * @return the strategies by name
	 */
	public Map<String, AbstractIndicatorRangeStrategyPlugin> getRangeStrategies() {
		return this.rangeStrategies;
	}
}
