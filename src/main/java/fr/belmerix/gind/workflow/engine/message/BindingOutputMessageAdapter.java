package fr.belmerix.gind.workflow.engine.message;

/**
 * Writes the messages a process replies in the form of its binding.
 */
public interface BindingOutputMessageAdapter {
}
