/*
 * Runs a task of type "Computer" by sending the SOAP request built by ComputerFunctionGenerator
 * through the sender found in the execution context. It then writes the reply values into the
 * task's outputs variable. A monitoring map goes along with the call, holding process, service,
 * endpoint, operation and task data taken from the context and the task node. The outputs are
 * declared as JSON in the task's "Output Properties" property. Each one takes its value from the
 * reply element of the same name, matched without namespace.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.orchestrate;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbFormtypeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.monitoring.interceptor.SOAPSenderMonitoringThreadLocal;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractSimpleBehaviour;
import fr.belmerix.gind.workflow.engine.prio.compiler.UnmarshallCompilerListener;
import fr.belmerix.gind.workflow.engine.prio.function.AbstractFunctionGenerator;
import fr.belmerix.gind.workflow.engine.prio.function.ComputerFunctionGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OrchestrateComputerTaskBehaviour extends AbstractSimpleBehaviour {
	private static Logger LOG = LoggerFactory.getLogger(OrchestrateComputerTaskBehaviour.class.getName());
	protected String websocketCommandSOAPEndpoint = null;

	public OrchestrateComputerTaskBehaviour() throws Exception {
		super();
	}

	public void init(String websocketCommandSOAPEndpoint) {
		this.websocketCommandSOAPEndpoint = websocketCommandSOAPEndpoint;
	}

	@Override
	public void onExecute(Execution execution) throws Exception {
		invokeWS(execution);
	}

	private void invokeWS(Execution execution) throws Exception {
		GJaxbNode jaxbNode = getNode().getModel();
		// The task node must have both a "name" and a "type" property. Otherwise getValue is
		// called on null.
		String taskName = GenericModelHelper.findProperty("name", jaxbNode.getProperty()).getValue();

		Map<String, Object> monitoringContext = new HashMap<>();

		monitoringContext.put("processInstanceId", execution.getTopParent().getName());
		monitoringContext.put("service", execution.getContext().get("serviceQName"));
		monitoringContext.put("endpoint", execution.getContext().get("endpointName"));
		monitoringContext.put("address", execution.getContext().get("endpointURL"));
		monitoringContext.put("interface", execution.getContext().get("interfaceQName"));
		monitoringContext.put("operation", execution.getContext().get("operation"));
		monitoringContext.put("taskId", jaxbNode.getId());
		monitoringContext.put("taskName", taskName);
		// The process status is always reported as RUNNING, and "map" starts out empty for each
		// call.
		monitoringContext.put("processStatus", GJaxbProcessStatusType.RUNNING);
		monitoringContext.put("map", new HashMap<String, Object>());

		AbstractFunctionGenerator functionGen = null;
		String type = GenericModelHelper.findProperty("type", jaxbNode.getProperty()).getValue();

		// Any task type other than "Computer" fails the execution with an exception.
		if (type.equals("Computer")) {
			functionGen = new ComputerFunctionGenerator(execution, this.getNode());

			SOAPSenderMonitoringThreadLocal sender = (SOAPSenderMonitoringThreadLocal) execution.getContext().get("sender");

			// If no sender is present, the task only logs a warning and its outputs variable is
			// left untouched.
			if (sender != null) {
				// keep the initial soap header over the functions executions
				SOAPHeader header = (SOAPHeader) execution.getTopParent().getContext().get("soapHeader");

				// The request body, endpoint address and SOAP action all come from the generator
				// for this node. The header is read from the top-level execution's context.
				Document responseDOM = sender.get().sendSoapRequest(functionGen.getRequest(), functionGen.getEndpointAddress(), functionGen.getSoapAction(), monitoringContext, header);

				Document payload = SOAPHandler.extractPayload(responseDOM);

				LOG.trace("invokedWS computer function: {}", GenericModelHelper.getName(jaxbNode));

				// retorno de outputs da function: each output of the task takes the element of its name in the reply
				GJaxbProperty dataOutputs = GenericModelHelper.findProperty("Output Properties", jaxbNode.getProperty());

				// The variable name is the task name passed through toRegexFriendlyName, followed
				// by "__outputs". That variable must already exist in the execution.
				String varNameOutputs = RegExpHelper.toRegexFriendlyName(taskName) + "__outputs";
				Element varOutputs = (Element) execution.getVariableValue(varNameOutputs).getValue(execution);
				// The cast holds because functionGen was just built as a
				// ComputerFunctionGenerator.
				setPropertiesTaskAsVariable(dataOutputs, varOutputs, payload.getDocumentElement(), (ComputerFunctionGenerator) functionGen);
			} else {
				LOG.warn("Impossible to find sender!!!");
			}
		} else {
			throw new Exception("This kind of function is not implemented for now: " + jaxbNode.getType());
		}
	}

	/**
	 * Empties var, then adds one child per declared output in the order of the JSON array. A
	 * missing or blank "Output Properties" therefore leaves the variable empty.
	 */
	private void setPropertiesTaskAsVariable(GJaxbProperty dataOutputs, Element var, Element reply, ComputerFunctionGenerator functionGen) throws Exception {

		try {
			// Clean variable!
			DOMUtil.getInstance().clean(var, true);

			if (dataOutputs != null && dataOutputs.getValue() != null && !dataOutputs.getValue().trim().isEmpty()) {

				// The JSON is an array of arrays, and each inner array is a property list with
				// name, value and metaModel entries.
				JSONArray arrayData = new JSONArray(dataOutputs.getValue());

				for (int i = 0; i < arrayData.length(); i++) {
					JSONArray array = arrayData.getJSONArray(i);
					List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(array);
					GJaxbProperty nameProp = GenericModelHelper.findProperty("name", props);
					GJaxbProperty valueProp = GenericModelHelper.findProperty("value", props);
					GJaxbMetaProperty metaProp = UnmarshallCompilerListener.convertMetaModelPropertyToObject(GenericModelHelper.findProperty("metaModel", props));
					// The reply is searched for elements named after the output's name once it has
					// gone through toRegexFriendlyName.
					List<Element> results = DOMUtil.getInstance().findElementsByNameWithoutNS(reply, RegExpHelper.toRegexFriendlyName(nameProp.getValue()), false);
					// With no match, the output keeps the value it already had. A TABLE output is
					// built as JSON from all matching elements. Any other output takes the text of
					// the first match.
					if (!results.isEmpty()) {
						valueProp.setValue(GJaxbFormtypeType.TABLE.equals(metaProp.getType()) ? functionGen.createTableJSONPropertiesFromXMLDatas(results, metaProp).toString() : results.get(0).getTextContent());
					}
					// Every declared output is added to the variable, whether or not the reply
					// contained it.
					UnmarshallCompilerListener.addChildValueToDefaultValue(var, nameProp, valueProp, metaProp);
				}
			}
		} catch (Throwable e) {
			throw e;
		}
	}
}
