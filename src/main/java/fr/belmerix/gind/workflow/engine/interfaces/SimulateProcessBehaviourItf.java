package fr.belmerix.gind.workflow.engine.interfaces;

import fr.belmerix.gind.dsl.kpil.IndicatorManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;

import java.util.List;
import java.util.Map;

/**
 * The behaviour of a process in SIMULATION.
 */
public interface SimulateProcessBehaviourItf {

	IndicatorManager getIndicatorManager();

	/**
	 * @return by task id, by indicator name, the impacts of the selected potentialities
	 */
	Map<String, Map<String, List<GJaxbImpact>>> getRiskImpactsOnTasks();
}
