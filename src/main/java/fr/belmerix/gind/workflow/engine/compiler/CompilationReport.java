package fr.belmerix.gind.workflow.engine.compiler;

/**
 * What the compilation of a process model noticed.
 */
public class CompilationReport {
}
