// Stand-in for the platform's KPIL indicator language: the indicators of a project and their values on nodes.
package fr.belmerix.gind.dsl.kpil;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.indicators.GJaxbAggregationType;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.process.instance.GJaxbExecType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The indicators are those of the project node's property "indicators", a JSON array of {name, concept,
 * aggregationType, expression} (concept: a local name of the collaborative model such as Function); when the
 * project declares none, the duration of tasks in minutes, the longest path's for the process.
 */
public class IndicatorManager {

	private static final JexlEngine JEXL = new JexlBuilder().strict(true).silent(false).create();

	private final Map<String, Indicator> indicators = new LinkedHashMap<>();

	public IndicatorManager(GJaxbNode project) {
		GJaxbProperty declared = project == null ? null : GenericModelHelper.findProperty("indicators", project.getProperty());
		if (declared != null && declared.getValue() != null && !declared.getValue().isBlank()) {
			JSONArray array = new JSONArray(declared.getValue());
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				this.add(new Indicator.Definition(o.getString("name"), GenericModelHelper.collab(o.getString("concept")),
						GJaxbAggregationType.valueOf(o.getString("aggregationType")), o.optString("expression", null)));
			}
		} else {
			this.add(new Indicator.Definition("duration", GenericModelHelper.collab("Function"), GJaxbAggregationType.MAXBYPATH, null));
		}
	}

	private void add(Indicator.Definition definition) {
		this.indicators.put(definition.getName(), new Indicator(definition));
	}

	public Map<String, Indicator> getIndicators() {
		return this.indicators;
	}

	public GJaxbIndicatorValueType interpretFromNode(String indicatorName, GJaxbNode node, GJaxbGenericModel processModel, Object context,
			GJaxbExecType execType, boolean evaluate) throws Exception {
		return this.interpretFromNode(indicatorName, node, processModel, context, execType);
	}

	/**
	 * @return the value of the indicator on the node: its expression evaluated over the node's numeric properties
	 *         (named friendly: cycle_time), else the node's property of that name (precise "12" or range
	 *         "[10,14]"; absent: 0)
	 */
	public GJaxbIndicatorValueType interpretFromNode(String indicatorName, GJaxbNode node, GJaxbGenericModel processModel, Object context,
			GJaxbExecType execType) throws Exception {
		Indicator indicator = this.indicators.get(indicatorName);
		if (indicator != null && indicator.getDefinition().getExpression() != null) {
			MapContext variables = new MapContext();
			for (GJaxbProperty p : node.getProperty()) {
				try {
					variables.set(RegExpHelper.toRegexFriendlyName(p.getName()), Double.valueOf(p.getValue().trim()));
				} catch (NullPointerException | NumberFormatException notANumber) {
					// only numeric properties take part in expressions
				}
			}
			Number result = (Number) JEXL.createExpression(indicator.getDefinition().getExpression()).evaluate(variables);
			GJaxbIndicatorValueType value = new GJaxbIndicatorValueType();
			value.setTheoricValue(new GJaxbTheoricValue());
			value.getTheoricValue().setPrecise(result.floatValue());
			return value;
		}
		GJaxbProperty property = GenericModelHelper.findProperty(indicatorName, node.getProperty());
		return IndicatorValueHelper.parseMetricValue(property == null ? null : property.getValue());
	}

	/**
	 * Writes the value as the node's property of the indicator's name.
	 */
	public void setValue(String indicatorName, GJaxbNode node, GJaxbIndicatorValueType value) {
		GenericModelHelper.findProperty(indicatorName, node.getProperty(), true).setValue(Indicator.toString(value));
	}
}
