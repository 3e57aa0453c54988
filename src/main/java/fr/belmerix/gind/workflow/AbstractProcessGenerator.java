package fr.belmerix.gind.workflow;

/**
 * A generator of processes, found through ServiceLoader; none ships with the PRIO plug-in.
 */
public abstract class AbstractProcessGenerator {
}
