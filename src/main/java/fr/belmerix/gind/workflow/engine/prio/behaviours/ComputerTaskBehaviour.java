package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractSimpleBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.orchestrate.MachineCycle;
import fr.belmerix.gind.workflow.engine.prio.behaviours.orchestrate.OrchestrateComputerTaskBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.simulate.SimulateComputerTaskBehaviour;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComputerTaskBehaviour extends AbstractSimpleBehaviour {

	private static Logger LOG = LoggerFactory.getLogger(ComputerTaskBehaviour.class.getName());

	private String name = null;
	private SimulateComputerTaskBehaviour simulateComputerTaskBehaviour = new SimulateComputerTaskBehaviour();
	private OrchestrateComputerTaskBehaviour orchestrateComputerTaskBehaviour = new OrchestrateComputerTaskBehaviour();

	protected String websocketCommandSOAPEndpoint = null;
	private SOAPSender senderWithoutMonitoring = null;

	public ComputerTaskBehaviour() throws Exception {
		senderWithoutMonitoring = new SOAPSender(new SOAPInterceptor[] {});
	}

	@Override
	public void onExecute(Execution execution) throws Exception {

		GJaxbRunSync request = ProcessBehaviour.getRequest(execution);

		try {
			name = GenericModelHelper.findProperty("name", getNode().getModel().getProperty()).getValue();
			if (request.getExecutionType().equals(GJaxbExecType.SIMULATION) || request.getExecutionType().equals(GJaxbExecType.CALCULATION)) {
				simulateComputerTaskBehaviour.setNode(getNode());
				simulateComputerTaskBehaviour.onExecute(execution);
			} else if (request.getExecutionType().equals(GJaxbExecType.ORCHESTRATION)) {

				if (MachineCycle.hasNoWsdl(getNode())) {
					MachineCycle.run(execution, getNode());
				} else {

					orchestrateComputerTaskBehaviour.init(websocketCommandSOAPEndpoint);
					orchestrateComputerTaskBehaviour.setNode(getNode());
					orchestrateComputerTaskBehaviour.onExecute(execution);
				}
			}
		} catch (Throwable e) {
			throw e;
		}

	}

}
