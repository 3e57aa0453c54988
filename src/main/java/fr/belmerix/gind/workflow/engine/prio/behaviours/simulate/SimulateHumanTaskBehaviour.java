/*
 * Simulates a human task. Before the shared indicator simulation runs, it marks the node as
 * accepted and done. If the run request has a breakpoints parameter naming this task, it then
 * sends a popup to the websocket of the process instance through a SOAP call. The endpoint comes
 * from init; when the endpoint is null, nothing is sent.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.simulate;

import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.monitoring.interceptor.SOAPSenderMonitoringThreadLocal;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.message.ParametersUtil;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.deployer.HotProcessModifier;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 *         Gére l'affichage de la simulation operatoire sur une activité humaine
 * 
 */
public class SimulateHumanTaskBehaviour extends SimulateAbstractTaskBehaviour {

	public SimulateHumanTaskBehaviour() throws Exception {
		super();

	}

	/**
	 * Must be called before execution for popups to go out; without it the endpoint stays null and
	 * humanTask skips sending.
	 */
	public void init(String websocketCommandSOAPEndpoint) throws Exception {
		this.websocketCommandSOAPEndpoint = websocketCommandSOAPEndpoint;
	}

	@Override
	public void onExecute(Execution execution) throws Exception {
		// Both properties are set before the inherited simulation runs, so the property copy it
		// puts on the result node already shows ACCEPT and DONE.
		GJaxbProperty acceptance = GenericModelHelper.findProperty("Acceptance", execution.getCurrentNode().getModel().getProperty(), true);
		acceptance.setValue("ACCEPT");

		GJaxbProperty achieved = GenericModelHelper.findProperty("Achieved", execution.getCurrentNode().getModel().getProperty(), true);
		achieved.setValue("DONE");
		// Must run before the breakpoint check, because it fills in the name field used for
		// matching.
		super.onExecute(execution);
		GJaxbRunSync request = ProcessBehaviour.getRequest(execution);
		JSONObject formHumanTask = new JSONObject();
		// if breakpoints
		if (ParametersUtil.getParameterByName(request.getParameter(), "breakpoints") != null) {
			String breakpointsString = ParametersUtil.getParameterByName(request.getParameter(), "breakpoints").getValue();
			// Example: "[Task A, Task B]" becomes "Task A" and " Task B". The match trims both
			// sides, and a name listed twice sends two popups.
			List<String> breakpoints = Arrays.asList(breakpointsString.replace("[", "").replace("]", "").split(","));
			for (String breakpoint : breakpoints) {
				if (breakpoint.trim().equals(name.trim())) {
					SOAPSender soapSender = new SOAPSender(new SOAPInterceptor[] {});
					// Prefers a thread-local sender stored in this execution's own context;
					// otherwise the sender built above, which has no interceptors, is used.
					SOAPSenderMonitoringThreadLocal sender = (SOAPSenderMonitoringThreadLocal) execution.getContext().get("sender");
					if (sender != null) {
						soapSender = sender.get();
					}
				
					// The form is still empty here, so the popup body is "{}".
					humanTask(formHumanTask, soapSender, websocketCommandSOAPEndpoint, getNode(), execution);
				}
			}
		}

	}

	/**
	 * Sends the form as a popup message to the websocket of the process instance.
	 */
	public static void humanTask(JSONObject form, SOAPSender sender, String websocketCommandSOAPEndpoint, Node node, Execution execution) throws Exception {

		GJaxbNode jaxbNode = node.getModel();

		// The instance id of the process model that contains the node serves as the websocket id.
		GJaxbGenericModel model = HotProcessModifier.processModelOf(jaxbNode);

		GJaxbGetResult request = new GJaxbGetResult();
		request.setWebsocketId(model.getInstanceId());
		JSONObject popupMessage = new JSONObject();
		// Builds {"popupMessage": {"title": the node name, "body": the form as a string}}, so the
		// body is JSON encoded as text.
		popupMessage.put("popupMessage", new JSONObject());
		popupMessage.getJSONObject("popupMessage").put("title", GenericModelHelper.findProperty("name", jaxbNode.getProperty()).getValue());
		popupMessage.getJSONObject("popupMessage").put("body", form.toString());
		request.setJsonResult(popupMessage.toString());
		if (websocketCommandSOAPEndpoint != null) {
			sender.sendSoapRequest(XMLJAXBContext.getInstance().marshallAnyElement(request), websocketCommandSOAPEndpoint, "http://www.gind.belmerix.fr/websocket/command/getResult");
		}

	}

}
