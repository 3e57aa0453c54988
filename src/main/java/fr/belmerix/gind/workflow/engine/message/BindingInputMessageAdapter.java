package fr.belmerix.gind.workflow.engine.message;

/**
 * Reads the messages a process receives in the form of its binding.
 */
public interface BindingInputMessageAdapter {
}
