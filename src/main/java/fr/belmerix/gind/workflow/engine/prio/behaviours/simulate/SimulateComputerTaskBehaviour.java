package fr.belmerix.gind.workflow.engine.prio.behaviours.simulate;

/**
 * 
 *         Gére l'affichage de la simulation operatoire sur une activité automatique
 * 
 */
public class SimulateComputerTaskBehaviour extends SimulateAbstractTaskBehaviour {

	public SimulateComputerTaskBehaviour() throws Exception {
		super();
	}

}
