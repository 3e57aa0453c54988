/*
 * Workflow behaviour for mediation task nodes whose execution step only writes a trace log naming
 * the node the execution is currently on.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.orchestrate;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractSimpleBehaviour;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrchestrateMediationTaskBehaviour extends AbstractSimpleBehaviour {

	/**
	 * One logger shared by every instance, named after this class's fully qualified name.
	 */
	private static Logger LOG = LoggerFactory.getLogger(OrchestrateMediationTaskBehaviour.class.getName());

	public OrchestrateMediationTaskBehaviour() throws Exception {
		super();
	}

	@Override
	public void onExecute(Execution execution) throws Exception {
		LOG.trace("Start Mediation Behaviour: {}", execution.getCurrentNode().getName());
	}

}
