package fr.belmerix.gind.workflow.engine.partners;

/**
 * Finds the partners a process calls; PRIO processes have none.
 */
public interface PartnerEvaluator {
}
