/*
 * Runs a process scope and sends each run to a helper that matches the request's execution type.
 * On start, the scope's default behaviour runs for every type except CALCULATION. A SIMULATION or
 * CALCULATION run gets a new helper behaviour, which is handed the project, risk, function and
 * resource models, and then the selected potentialities adjust the objective-quantity variables.
 * The end hook reuses the helper created at start, so start and end must see the same execution
 * type on one instance. The payload and output methods move request input and end-event output
 * properties into process variables, matching on element local names.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.process.instance.GJaxbRunASync;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.process.instance.GJaxbRunSyncResponse;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.schema10.XSD2XMLImpl;
import fr.belmerix.gind.schema10.XSDSchemaManager;
import fr.belmerix.gind.workflow.AbstractProcessGenerator;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.interfaces.ProcessBehaviourItf;
import fr.belmerix.gind.workflow.engine.interfaces.SimulateProcessBehaviourItf;
import fr.belmerix.gind.workflow.engine.message.ParametersUtil;
import fr.belmerix.gind.workflow.engine.prio.behaviours.calculate.CalculateProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.simulate.SimulateProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.compiler.UnmarshallCompilerListener;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.w3._2001.xmlschema.GJaxbFormChoice;
import gind.org.w3._2001.xmlschema.GJaxbSchema;
import gind.org.w3._2001.xmlschema.GJaxbTopLevelElement;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*******************************************************
 * This class defines behaviour of a process (defined as a scope)
 * 
 ***************************************************************/

public class ProcessBehaviour extends ScopeBehaviour implements ProcessBehaviourItf {

	/**
	 * Created anew by each SIMULATION start and read again at end; it stays null until a
	 * simulation has started.
	 */
	private SimulateProcessBehaviour simulateProcessBehaviour = null;
	/**
	 * Created anew by each CALCULATION start and reused by executeOnEnded; it stays null until a
	 * calculation has started.
	 */
	private CalculateProcessBehaviour calculateProcessBehaviour = null;
	/**
	 * Filled by initProcessGenerator and returned live by getProcessGenerators.
	 */
	private List<AbstractProcessGenerator> processGenerators = new ArrayList<AbstractProcessGenerator>();
	private String deductionStrategy = null;
	/**
	 * Only stored and returned here; unlike the models below, it is not handed to the simulate or
	 * calculate helpers.
	 */
	private GJaxbGenericModel processModel = null;
	/**
	 * Copied into the helper behaviour when execution starts, so it must be set before
	 * executeOnStarted to take effect.
	 */
	private GJaxbGenericModel projectModel = null;
	/**
	 * Also searched by manageRiskOnObjectives for Potentiality nodes, so a run with potentialities
	 * needs it set.
	 */
	private GJaxbGenericModel riskModel = null;
	private GJaxbGenericModel functionModel = null;
	private GJaxbGenericModel resourceModel = null;
	private URL[] otherFiles = null;

	/**
	 * Loads the generators at construction so getProcessGenerators is filled before any run.
	 */
	public ProcessBehaviour() throws Exception {
		initProcessGenerator();
	}

	/**
	 * Clears the list before filling it, so repeated calls replace the generators rather than
	 * adding duplicates. Each provider registered for AbstractProcessGenerator is instantiated by
	 * the ServiceLoader iterator.
	 */
	public void initProcessGenerator() {
		ServiceLoader<AbstractProcessGenerator> processGeneratorLoader = ServiceLoader
				.load(AbstractProcessGenerator.class);
		processGenerators.clear();
		processGeneratorLoader.reload();
		Iterator<AbstractProcessGenerator> processGeneratorsIterator = processGeneratorLoader.iterator();
		while (processGeneratorsIterator.hasNext()) {
			AbstractProcessGenerator processGenerator = processGeneratorsIterator.next();
			processGenerators.add(processGenerator);
		}
	}

	@Override
	public void executeOnStarted(Execution execution) throws Exception {
		// need to check the request --> SIMULATION and CALCULATION use their own behaviour;
		// CALCULATION skips the default behaviour.
		GJaxbRunSync request = getRequest(execution);
		// The constant comes first, so a null execution type does not throw here, though the
		// equals calls further down would.
		if (!GJaxbExecType.CALCULATION.equals(request.getExecutionType())) {
			super.executeOnStarted(execution);
		}
		// Initialize the variable for response
		if (execution.getVariableValue("runSyncResponse") == null) {
			execution.initializeVariable(new VariableDefinition("runSyncResponse", null, null),
					XMLJAXBContext.getInstance().marshallAnyElement(new GJaxbRunSyncResponse()).getDocumentElement());
		}
		// A new helper is built per start; the models and node are pushed before its
		// executeOnStarted because it reads them there.
		if (request.getExecutionType().equals(GJaxbExecType.SIMULATION)) {
			simulateProcessBehaviour = new SimulateProcessBehaviour();
			simulateProcessBehaviour.setProjectModel(projectModel);
			simulateProcessBehaviour.setRiskModel(riskModel);
			simulateProcessBehaviour.setFunctionModel(functionModel);
			simulateProcessBehaviour.setResourceModel(resourceModel);
			simulateProcessBehaviour.setNode(getNode());
			simulateProcessBehaviour.executeOnStarted(execution);
		} else if (request.getExecutionType().equals(GJaxbExecType.CALCULATION)) {
			calculateProcessBehaviour = new CalculateProcessBehaviour();
			calculateProcessBehaviour.setProjectModel(projectModel);
			calculateProcessBehaviour.setRiskModel(riskModel);
			calculateProcessBehaviour.setFunctionModel(functionModel);
			calculateProcessBehaviour.setResourceModel(resourceModel);
			calculateProcessBehaviour.setNode(getNode());
			calculateProcessBehaviour.executeOnStarted(execution);
		}

		// Runs after the helper has started, so the objective-quantity variables it works on
		// should already exist; both types apply the same impacts.
		if (request.getExecutionType().equals(GJaxbExecType.SIMULATION)
				|| request.getExecutionType().equals(GJaxbExecType.CALCULATION)) {
			// Apply the impacts of the selected potentialities on the objective quantities
			manageRiskOnObjectives(request, execution);
		}
	}

	/**
	 * Reads the "potentialities" parameter, finds each named Potentiality in the risk model and
	 * applies its "Impacts on objectives" to the matching *_objective_quantity variables. An
	 * unknown name or an uninitialized variable throws an Exception, and any mode other than
	 * PRECISE throws an UncheckedException.
	 */
	private void manageRiskOnObjectives(GJaxbRunSync request, Execution execution) throws Exception {
		if (ParametersUtil.getParameterByName(request.getParameter(), "potentialities") != null) {
			String risksString = ParametersUtil.getParameterByName(request.getParameter(), "potentialities").getValue();
			// remove the [ and ]
			String risksStringList = risksString.replace("[", "").replace("]", "");
			if (risksStringList != null && !risksStringList.trim().isEmpty()) {
				Pattern p = null;
				// The quote style is chosen from the whole string: if any double quote appears,
				// only double-quoted names are taken; otherwise single-quoted ones are. Unquoted
				// names match neither pattern and are ignored.
				if (risksStringList.contains("\"")) {
					p = Pattern.compile("\"[^\"]*\"");
				} else {
					p = Pattern.compile("'[^']*'");
				}
				Matcher m = p.matcher(risksStringList);
				List<String> risks = new ArrayList<>();
				while (m.find()) {
					risks.add(m.group().replace("'", "").replace("\"", "").trim());
				}
				// Names are applied in lexical order, so the result does not depend on input
				// order. Example: ["B","A"] gives tokens B and A, which are sorted to A then B.
				Collections.sort(risks, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return o1.compareTo(o2);
					}
				});
				GenericModelManager riskManager = new GenericModelManager(new GJaxbGenericModel[] { riskModel });
				// extract the potentialities name from this dataset
				List<GJaxbNode> risksModel = riskManager
						.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Potentiality"));
				// Impacts compose in sequence, because each one reads the value written by the one
				// before. Example: a quantity of 100 with "+ 10" from A and then "* 2" from B
				// gives 220.0.
				for (String risk : risks) {
					// find the potentiality in the model
					Optional<GJaxbNode> riskFoundOpt = risksModel.stream()
							.filter(r -> GenericModelHelper.findProperty("name", r.getProperty()).getValue().trim()
									.equals(risk.trim()))
							.findFirst();
					// Matching compares the trimmed "name" property with the trimmed token; the
					// first match wins if names repeat.
					if (!riskFoundOpt.isPresent()) {
						throw new Exception("Impossible to find risk '" + risk + "' in risk model");
					} else {
						GJaxbNode riskFound = riskFoundOpt.get();
						// Get the impacts on objectives property
						GJaxbProperty prop = GenericModelHelper.findProperty("Impacts on objectives",
								riskFound.getProperty());
						// if not empty then search the resource
						if (prop != null && prop.getValue() != null && !prop.getValue().trim().isEmpty()) {
							// The property holds a JSON array of arrays, and each inner array is
							// converted into a property list.
							JSONArray json = new JSONArray(prop.getValue());
							for (int i = 0; i < json.length(); i++) {
								JSONArray obj = json.getJSONArray(i);
								// extract the objective for each obj
								List<GJaxbProperty> propsObj = GenericModelHelper
										.convertJSONArrayToPropertyList(obj);
								// The "objective" property is itself JSON, and only the first
								// inner array of it is used.
								JSONArray objectiveArray = new JSONArray(
										GenericModelHelper.findProperty("objective", propsObj).getValue())
												.getJSONArray(0);
								List<GJaxbProperty> propsObjective = GenericModelHelper
										.convertJSONArrayToPropertyList(objectiveArray);
								// get the impactable properties
								JSONArray impactableProperties = new JSONArray(
										GenericModelHelper.findProperty("impactable properties", propsObjective)
												.getValue());
								for (int j = 0; j < impactableProperties.length(); j++) {
									JSONObject impactableProperty = impactableProperties.getJSONObject(j);
									String name = impactableProperty.getString("name");
									// if consumes::..., then we apply the generic rule
									if (name.startsWith("consumes::")) {
										String rsc = name.split("::")[1];
										String propVal = name.split("::")[2];
										// Only properties whose name contains "utilization
										// quantity" are applied; other consumes:: entries are
										// skipped.
										if (propVal.contains("utilization quantity")) {
											// found the variable
											String inputData = new String(rsc.toLowerCase() + "_objective_quantity")
													.replace(" ", "_");
											Element quantityElmt = (Element) execution.getVariableValue(inputData)
													.getValue(execution);
											if (quantityElmt.getTextContent().trim().isEmpty()) {
												throw new Exception("This variable '" + inputData + "' is not initialized");
											}
											// The text must parse as a double, or a
											// NumberFormatException is thrown.
											Double quantityValue = Double.parseDouble(quantityElmt.getTextContent());
											if (!impactableProperty.getString("uncertainlyMode").trim()
													.equals("PRECISE")) {
												throw new UncheckedException("Not implemented for mode: "
														+ impactableProperty.getString("uncertainlyMode"));
											}
											// assume it's PRECISE for this time
											Double newValue = 0.0;
											// The value is read through toString so that both JSON
											// numbers and numeric strings are accepted.
											Double impactValue = Double
													.parseDouble(impactableProperty.get("value").toString());
											String operator = impactableProperty.getString("operator").trim();
											// Example: a quantity of 120 with operator "*" and
											// value 1.5 stores "180.0", the text form of the
											// Double.
											if (operator.equals("*")) {
												newValue = quantityValue * impactValue;
											} else if (operator.equals("/")) {
												newValue = quantityValue / impactValue;
											} else if (operator.equals("+")) {
												newValue = quantityValue + impactValue;
											} else if (operator.equals("-")) {
												newValue = quantityValue - impactValue;
											}
											// The element is changed in place and then reassigned,
											// so the engine records the new value.
											quantityElmt.setTextContent(newValue.toString());
											execution.assignVariableValue(inputData, quantityElmt);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For SIMULATION and CALCULATION this needs executeOnStarted to have run with the same type on
	 * this instance, because it uses the helper stored then. The process is marked as correctly
	 * ended only if every step before it completes without throwing.
	 */
	@Override
	public void executeOnEnded(Execution execution) throws Exception {
		// check which behavior to use --> based on the request
		GJaxbRunSync request = getRequest(execution);
		if (!request.getExecutionType().equals(GJaxbExecType.CALCULATION)) {
			super.executeOnEnded(execution);
		}
		if (request.getExecutionType().equals(GJaxbExecType.SIMULATION)) {
			simulateProcessBehaviour.setNode(getNode());
			simulateProcessBehaviour.executeOnEnded(execution);
		} else if (request.getExecutionType().equals(GJaxbExecType.CALCULATION)) {
			calculateProcessBehaviour.setNode(getNode());
			calculateProcessBehaviour.executeOnEnded(execution);
		}
		execution.setProcessCorrectlyEnded(true);
	}

	/**
	 * Returns null unless a SIMULATION start has happened on this instance.
	 */
	public SimulateProcessBehaviourItf getSimulateProcessBehaviour() {
		return simulateProcessBehaviour;
	}

	/**
	 * Accepts two payload shapes: a root named runSync is read directly, and any other root is
	 * read as runASync, whose nested runSync is used. Each input element sets the variable whose
	 * name equals the element's local name.
	 */
	@Override
	public void addSpecificInputVariableFromPayload(Document payload, Execution exec) throws Exception {
		super.addSpecificInputVariableFromPayload(payload, exec);
		GJaxbRunSync syncReq = null;
		if (payload.getDocumentElement().getLocalName().equals("runSync")) {
			syncReq = XMLJAXBContext.getInstance().unmarshallDocument(payload, GJaxbRunSync.class);
		} else {
			GJaxbRunASync asyncReq = XMLJAXBContext.getInstance().unmarshallDocument(payload, GJaxbRunASync.class);
			syncReq = asyncReq.getRunSync();
		}
		// Feed up variable with asynchronous incoming inputs
		if (syncReq.getInputData() != null) {
			if (syncReq.getInputData().getAny() != null) {
				for (Object obj : syncReq.getInputData().getAny()) {
					Element e = (Element) obj;
					String variableName = e.getLocalName();
					VariableDefinition def = findVariableDefinition(variableName);
					// An input element with no matching variable definition stops the whole load,
					// so the request and the variable definitions must agree.
					if (def == null) {
						throw new Exception("Impossible to find variable definition corresponding to: " + variableName);
					}
					exec.putVariableValue(def, e);
				}
			}
		}
	}

	/**
	 * Builds output elements from the "Output Properties" of every End_Event in the sub-process,
	 * adds them to the response read from outputMessageDocument's owner document, stores each one
	 * in the variable named after its local name, and returns the root of the re-marshalled
	 * response.
	 */
	public Element createSpecificOutputVariableFromModel(fr.belmerix.gind.workflow.engine.Process process,
			Execution execution, Element outputMessageDocument) throws Exception {
		GJaxbRunSyncResponse response = XMLJAXBContext.getInstance()
				.unmarshallDocument(outputMessageDocument.getOwnerDocument(), GJaxbRunSyncResponse.class);
		GJaxbGenericModel model = process.getSubProcess();
		GenericModelManager mm = new GenericModelManager(new GJaxbGenericModel[] { model });
		List<GJaxbNode> endEvents = mm
				.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "End_Event"));

		// A single qualified schema in the WSDL target namespace gathers every output element, so
		// the element names must be unique across all end events.
		GJaxbSchema dataSchema = new GJaxbSchema();
		dataSchema.setElementFormDefault(GJaxbFormChoice.QUALIFIED);
		dataSchema.setTargetNamespace(process.getWsdl().getTargetNamespace());
		for (GJaxbNode endEvent : endEvents) {
			GJaxbProperty prop = GenericModelHelper.findProperty("Output Properties", endEvent.getProperty());
			if (prop != null && prop.getValue() != null && !prop.getValue().trim().isEmpty()) {
				JSONArray propArray = new JSONArray(prop.getValue());
				for (int i = 0; i < propArray.length(); i++) {
					// Each entry's "metaModel" property is JSON; wrapping it as {"property": ...}
					// lets it be unmarshalled as a GJaxbMetaProperty.
					JSONObject obj = new JSONObject(GenericModelHelper.findProperty("metaModel", GenericModelHelper.convertJSONArrayToPropertyList(propArray.getJSONArray(i))).getValue());
					GJaxbMetaProperty outputVar = JSONJAXBContext.getInstance()
							.unmarshall("{ \"property\" : " + obj.toString() + "}", GJaxbMetaProperty.class);
					// Spaces become underscores so the generated element name, and the variable
					// found later by its local name, have no spaces. Example: "total cost" becomes
					// "total_cost".
					outputVar.setName(outputVar.getName().replaceAll(" ", "_"));
					GJaxbElement elmt = UnmarshallCompilerListener.convertPropertyToXSDElement(outputVar,
							GJaxbTopLevelElement.class);
					// Il faudrait probablement enregistrer le XSD pour l'instant
					dataSchema.getSimpleTypeOrComplexTypeOrGroup().add(elmt);
					// Regenerate the document element from content
					Document doc = XMLJAXBContext.getInstance().marshallAnyElement(dataSchema);
					// Regenerate content back again
					dataSchema = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbSchema.class);
					// Generate an element for output data
					XSDSchemaManager xsdManager = new XSDSchemaManager(new GJaxbSchema[] { dataSchema });
					// The element is looked up again from the schema read back from the document,
					// rather than by reusing the converted object.
					elmt = xsdManager.getElement(new QName(process.getWsdl().getTargetNamespace(), outputVar.getName()));
					// The instance element is filled with the property's default value.
					Element e = XSD2XMLImpl.getInstance().generateElement(elmt, outputVar.getDefaultValue(), null,
							xsdManager);
					// The response read from outputMessageDocument must already have output data
					// for this add to work.
					response.getOutputData().getAny().add(e);
				}
			}
		}
		// Re-read the response and feed up variables with the output data
		Document resp = XMLJAXBContext.getInstance().marshallAnyElement(response);
		// Reading back the marshalled response gives DOM Elements in the output data, which the
		// loop below casts and stores as variables.
		response = XMLJAXBContext.getInstance().unmarshallDocument(resp, GJaxbRunSyncResponse.class);
		if (response.getOutputData() != null) {
			for (Object obj : response.getOutputData().getAny()) {
				Element e = (Element) obj;
				String variableName = e.getLocalName();
				VariableDefinition def = findVariableDefinition(variableName);
				if (def == null) {
					throw new Exception("Impossible to find variable definition corresponding to: " + variableName);
				}
				execution.putVariableValue(def, e);
			}
		}
		return resp.getDocumentElement();
	}

	public void setDeductionStrategyName(String strategy) {
		deductionStrategy = strategy;
	}

	public String getDeductionStrategyName() {
		return deductionStrategy;
	}

	/**
	 * Returns the internal list itself, so changes made by callers affect this behaviour.
	 */
	public List<AbstractProcessGenerator> getProcessGenerators() {
		return processGenerators;
	}

	public void setRiskModel(GJaxbGenericModel riskModel) {
		this.riskModel = riskModel;
	}

	public GJaxbGenericModel getRiskModel() {
		return riskModel;
	}

	public GJaxbGenericModel getFunctionModel() {
		return functionModel;
	}

	public void setFunctionModel(GJaxbGenericModel functionModel) {
		this.functionModel = functionModel;
	}

	public GJaxbGenericModel getResourceModel() {
		return resourceModel;
	}

	public void setResourceModel(GJaxbGenericModel resourceModel) {
		this.resourceModel = resourceModel;
	}

	public GJaxbGenericModel getProcessModel() {
		return processModel;
	}

	public void setProcessModel(GJaxbGenericModel processModel) {
		this.processModel = processModel;
	}

	public GJaxbGenericModel getProjectModel() {
		return projectModel;
	}

	public void setProjectModel(GJaxbGenericModel projectModel) {
		this.projectModel = projectModel;
	}

	public void setOtherFiles(URL[] otherFiles) {
		this.otherFiles = otherFiles;
	}

	public URL[] getOtherFiles() {
		return otherFiles;
	}
}
