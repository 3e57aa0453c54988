package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractSimpleBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.orchestrate.OrchestrateHumanTaskBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.simulate.SimulateHumanTaskBehaviour;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HumanTaskBehaviour extends AbstractSimpleBehaviour {
	private static Logger LOG = LoggerFactory.getLogger(HumanTaskBehaviour.class.getName());

	private String name = null;
	private SimulateHumanTaskBehaviour simulateHummanTaskBehaviour = new SimulateHumanTaskBehaviour();
	private OrchestrateHumanTaskBehaviour orchestrateHumanTaskBehaviour = new OrchestrateHumanTaskBehaviour();

	private static boolean UNAVAILABLE_SOAP_COMMAND_SERVICE = false;

	protected String websocketCommandSOAPEndpoint = null;
	private SOAPSender senderWithoutMonitoring = null;

	public HumanTaskBehaviour() throws Exception {
		senderWithoutMonitoring = new SOAPSender(new SOAPInterceptor[] {});
	}

	@Override
	public void onExecute(final Execution execution) throws Exception {
		GJaxbRunSync request = ProcessBehaviour.getRequest(execution);

		try {
			name = GenericModelHelper.findProperty("name", getNode().getModel().getProperty()).getValue();
			if (request.getExecutionType().equals(GJaxbExecType.SIMULATION) || request.getExecutionType().equals(GJaxbExecType.CALCULATION)) {
				simulateHummanTaskBehaviour.init(websocketCommandSOAPEndpoint);
				simulateHummanTaskBehaviour.setNode(getNode());
				simulateHummanTaskBehaviour.onExecute(execution);
			} else if (request.getExecutionType().equals(GJaxbExecType.ORCHESTRATION)) {

				orchestrateHumanTaskBehaviour.init(websocketCommandSOAPEndpoint);
				orchestrateHumanTaskBehaviour.setNode(getNode());
				orchestrateHumanTaskBehaviour.onExecute(execution);
			}
		} catch (Throwable e) {
			throw e;
		}

	}

}
