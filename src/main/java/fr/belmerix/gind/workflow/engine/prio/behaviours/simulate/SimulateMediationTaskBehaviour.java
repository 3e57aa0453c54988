package fr.belmerix.gind.workflow.engine.prio.behaviours.simulate;

/**
 * 
 *         Gére l'affichage de la simulation operatoire sur une activité de mdiation (web service)
 * 
 */
public class SimulateMediationTaskBehaviour extends SimulateAbstractTaskBehaviour {

	public SimulateMediationTaskBehaviour() throws Exception {
		super();

	}
}
