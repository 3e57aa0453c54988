package fr.belmerix.gind.workflow.engine.interfaces;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Process;

import org.w3c.dom.Element;

/**
 * The behaviour of a process, which builds its reply.
 */
public interface ProcessBehaviourItf {

	/**
	 * @param outputMessage the root of the document of the process's output variable
	 * @return the reply
	 */
	Element createSpecificOutputVariableFromModel(Process process, Execution execution, Element outputMessage) throws Exception;
}
