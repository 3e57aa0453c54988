/*
 * Runs a workflow node of type "Human" by creating a human task and copying the finished task's
 * output properties into the execution's outputs variable. onExecute delegates to invokeWS, which
 * fills a monitoring context from the execution and then takes one of two paths. In strict
 * stand-alone mode it calls the human task implementation held in the local registry and reports
 * the request, response or fault XML to a monitoring interceptor. Otherwise it sends a SOAP
 * request through the sender stored in the execution context. Both paths end in
 * setOutputsOfCompletedTask, which rebuilds the task's outputs variable from the JSON "Output
 * Properties" of the returned node.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.orchestrate;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.humantask.GJaxbAddTaskSync;
import fr.belmerix.gind.humantask.GJaxbAddTaskSyncResponse;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.service.HumantaskSOAPImpl;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.monitoring.interceptor.SOAPMonitoringInterceptor;
import fr.belmerix.gind.monitoring.interceptor.SOAPSenderMonitoringThreadLocal;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractSimpleBehaviour;
import fr.belmerix.gind.workflow.engine.prio.compiler.UnmarshallCompilerListener;
import fr.belmerix.gind.workflow.engine.prio.function.AbstractFunctionGenerator;
import fr.belmerix.gind.workflow.engine.prio.function.HumanFunctionGenerator;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Behaviour attached to a human task node; the node it reads comes from AbstractSimpleBehaviour
 * through getNode() and node.
 */
public class OrchestrateHumanTaskBehaviour extends AbstractSimpleBehaviour {

	private static Logger LOG = LoggerFactory.getLogger(OrchestrateHumanTaskBehaviour.class.getName());

	/* The endpoint address of the websocket command SOAP service */
	protected String websocketCommandSOAPEndpoint = null;

	public OrchestrateHumanTaskBehaviour() throws Exception {
		super();
	}

	public void init(String websocketCommandSOAPEndpoint) {
		this.websocketCommandSOAPEndpoint = websocketCommandSOAPEndpoint;
	}

	/**
	 * The work to be done.
	 */
	@Override
	public void onExecute(Execution execution) throws Exception {
		try {
			invokeWS(execution);
		} catch (Exception e) {
			// Any failure is wrapped with the node name in the message and the original exception
			// as cause, so the caller can tell which human task failed.
			throw new Exception("Error on human task '" + node.getName() + "': " + e.getMessage(), e);
		}
	}

	/*
	 * Execute the connector
	 */
	private void invokeWS(Execution execution) throws Exception {
		GJaxbNode jaxbNode = getNode().getModel();
		// The task name comes from the node's "name" property; it labels monitoring events and
		// also derives the outputs variable name.
		String taskName = GenericModelHelper.findProperty("name", jaxbNode.getProperty()).getValue();

		/* Update monitoring context */
		Map<String, Object> monitoringContext = new HashMap<>();
		// Values taken from the execution context are stored as found, so keys the context lacks
		// map to null here.
		monitoringContext.put("processInstanceId", execution.getCurrentNode().getProcess().getName());
		monitoringContext.put("executionInstanceId", execution.getMonitoringExecutionName());
		monitoringContext.put("service", execution.getContext().get("serviceQName"));
		monitoringContext.put("endpoint", execution.getContext().get("endpointName"));
		monitoringContext.put("address", execution.getContext().get("endpointURL"));
		monitoringContext.put("interface", execution.getContext().get("interfaceQName"));
		monitoringContext.put("operation", execution.getContext().get("operation"));
		monitoringContext.put("taskId", jaxbNode.getId());
		monitoringContext.put("taskName", taskName);
		monitoringContext.put("processStatus", GJaxbProcessStatusType.RUNNING);
		monitoringContext.put("map", new HashMap<>());

		AbstractFunctionGenerator functionGen = null;

		String type = GenericModelHelper.findProperty("type", jaxbNode.getProperty()).getValue();

		// Only the "Human" type is handled; any other type ends in the exception below.
		if (type.equals("Human")) {

			functionGen = new HumanFunctionGenerator(execution, this.getNode());

			// The SOAP header is read from the top parent execution's context, so nested
			// executions reuse the root's header, while the sender comes from the current
			// execution.
			SOAPHeader header = (SOAPHeader) execution.getTopParent().getContext().get("soapHeader");
			SOAPSenderMonitoringThreadLocal sender = (SOAPSenderMonitoringThreadLocal) execution.getContext().get("sender");

			/* If strict stand-alone mode is activated, call the local human task service directly */
			if (SPIWebServicePrimitives.strictStandAloneMode) {

				// The interceptor is built from the sender's monitoring client, so this path needs
				// a sender in the execution context.
				SOAPMonitoringInterceptor soapMonitoringInterceptor = new SOAPMonitoringInterceptor(sender.getProcessMonitoringClient());

				// The pattern match binds the generator as HumanFunctionGenerator to reach its
				// typed human task request.
				if (functionGen instanceof HumanFunctionGenerator hfg) {
					Humantask humanTaskService = (Humantask) LocalRegistry.getInstance().findWSImplementation(HumantaskSOAPImpl.class);

					GJaxbAddTaskSync taskRequest = hfg.getHumanTaskRequest();

					/* Handle request for interceptor */
					soapMonitoringInterceptor.handleRequest(XMLPrettyPrinter.print(SOAPSender.createSOAPMessageRequest(XMLJAXBContext.getInstance().marshallAnyElement(taskRequest), header)), monitoringContext, header);

					/* Execute service */
					try {
						// The response is expected to carry the task whose node holds the output
						// properties read below.
						GJaxbAddTaskSyncResponse taskResponse = humanTaskService.addTaskSync(taskRequest);

						/* Handle response for interceptor */
						soapMonitoringInterceptor.handleResponse(XMLPrettyPrinter.print(SOAPSender.createSOAPMessageRequest(XMLJAXBContext.getInstance().marshallAnyElement(taskResponse), header)), monitoringContext, header);

						/* Parse response for variable output */
						setOutputsOfCompletedTask(taskResponse, taskName, execution);
					} catch (Exception e) {
						// The full stack trace is captured as text so the monitored fault carries
						// it as well as the message.
						StringWriter errors = new StringWriter();
						e.printStackTrace(new PrintWriter(errors));
						// Message and trace are escaped before embedding because raw <, > or &
						// would make the fault payload fail to parse; for example, a message a<b
						// becomes a&lt;b.
						String faultPayload = "<e:workflowErrorDetails xmlns:e=\"http://www.gind.belmerix.fr\">\r\n" + //
								"                 <e:message>\r\n" + //
								"                  " + escapeXml(e.getMessage()) + "\r\n" + //
								"                 </e:message>\r\n" + //
								"                 <e:stacktrace>\r\n" + //
								"                   " + escapeXml(errors.toString()) + "\r\n" + //
								"                 </e:stacktrace>\r\n" + //
								"               </e:workflowErrorDetails>";

						/* Handle the fault if it is thrown */
						Document fault = SOAPSender.createSOAPMessageRequest(SOAPHandler.createSoapFault(DOMUtil.getInstance().parse(new ByteArrayInputStream(faultPayload.getBytes()))), null);

						// The fault is reported to monitoring first, and the original exception is
						// then rethrown unchanged.
						soapMonitoringInterceptor.handleFault(XMLPrettyPrinter.print(fault), monitoringContext, header);
						/* Throw the initial exception */
						throw e;
					}
				}

			}

			/*
			 * When we are not in standAlone mode / embedded mode : Use soap invocation to send the request
			 */
			else {
				// Without a sender only a warning is logged, so execution continues and the
				// outputs variable is left as it was.
				if (sender != null) {
					// Sending the SOAP call request
					Document responseDOM = sender.get().sendSoapRequest(functionGen.getRequest(), functionGen.getEndpointAddress(), functionGen.getSoapAction(), monitoringContext, header);

					// Parsing the SOAP call response
					Document payload = SOAPHandler.extractPayload(responseDOM);

					// The SOAP body payload is unmarshalled into the same response type the
					// stand-alone path receives, so both paths share the output handling.
					GJaxbAddTaskSyncResponse resp = XMLJAXBContext.getInstance().unmarshallDocument(payload, GJaxbAddTaskSyncResponse.class);

					setOutputsOfCompletedTask(resp, taskName, execution);

				} else {
					LOG.warn("Impossible to find sender!!!");
				}
			}
		} else {
			throw new Exception("This kind of function is not implemented for now: " + jaxbNode.getType());
		}
	}

	/* Escapes text so that it can be embedded as XML character data */
	private static String escapeXml(String text) {
		// String.valueOf turns a null message into the text "null". The ampersand is replaced
		// first so the & of the entities added later is not escaped again: "x & <y>" becomes "x
		// &amp; &lt;y&gt;".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void setOutputsOfCompletedTask(GJaxbAddTaskSyncResponse resp, String taskName, Execution execution) throws Exception {
		// Each level of the response is null-checked; a missing task or node only logs a warning
		// and leaves the variable untouched.
		if (resp != null && resp.getResponse() != null && resp.getResponse().getTask() != null && resp.getResponse().getTask().getNode() != null) {
			GJaxbNode newNode = resp.getResponse().getTask().getNode();

			LOG.trace("invokedWS new Node {}", GenericModelHelper.getName(newNode));
			GJaxbProperty dataOutputs = GenericModelHelper.findProperty("Output Properties", newNode.getProperty());
			// The variable name is the regex-friendly task name with ', [ and ] turned into
			// underscores, plus "__outputs". If the helper leaves Review[1] as it is, the result
			// is Review_1___outputs.
			String varNameOutputs = RegExpHelper.toRegexFriendlyName(taskName).replace("'", "_").replace("[", "_").replace("]", "_") + "__outputs";

			// The outputs variable must already exist in the execution and hold a DOM Element; its
			// value is updated in place.
			Element varOutputs = (Element) execution.getVariableValue(varNameOutputs).getValue(execution);
			setPropertiesTaskAsVariable(dataOutputs, varOutputs);
			LOG.debug("[HUMAN-TASK-OUTPUTS] {} = {}", varNameOutputs, (varOutputs != null ? XMLPrettyPrinter.print(varOutputs) : null));
		} else {
			LOG.warn("No completed task returned for human task '{}': its output variables are not updated", taskName);
		}
	}

	/**
	 * Fills the outputs element from a JSON array in which each entry is itself an array
	 * describing one property.
	 */
	private void setPropertiesTaskAsVariable(GJaxbProperty dataOutputs, Element var) throws Exception {
		try {
			// Cleaning runs before the emptiness check, so it applies even when the task returned
			// no output properties.
			DOMUtil.getInstance().clean(var, true);

			// A missing, null or whitespace-only value skips JSON parsing altogether.
			if (dataOutputs != null && dataOutputs.getValue() != null && !dataOutputs.getValue().trim().isEmpty()) {
				JSONArray arrayData = new JSONArray(dataOutputs.getValue());
				for (int i = 0; i < arrayData.length(); i++) {
					JSONArray array = arrayData.getJSONArray(i);
					// Each inner array becomes a property list from which the name, value and
					// metaModel entries are looked up by name.
					List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(array);

					GJaxbProperty nameProp = GenericModelHelper.findProperty("name", props);
					GJaxbProperty valueProp = GenericModelHelper.findProperty("value", props);
					GJaxbMetaProperty metaProp = UnmarshallCompilerListener.convertMetaModelPropertyToObject(GenericModelHelper.findProperty("metaModel", props));
					// The meta-model property guides how the named value is added as a child of
					// the outputs element.
					UnmarshallCompilerListener.addChildValueToDefaultValue(var, nameProp, valueProp, metaProp);
				}
			}
		} catch (Throwable e) {
			throw e;
		}
	}

}
