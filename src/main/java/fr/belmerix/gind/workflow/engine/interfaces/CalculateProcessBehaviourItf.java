package fr.belmerix.gind.workflow.engine.interfaces;

/**
 * The behaviour of a process in CALCULATION.
 */
public interface CalculateProcessBehaviourItf {
}
