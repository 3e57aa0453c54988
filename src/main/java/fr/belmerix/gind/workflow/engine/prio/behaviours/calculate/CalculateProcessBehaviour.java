/*
 * Works out the start date of a calculation run, stores it in the execution context, and then
 * finishes at once. The date is taken from the request if it has one. Otherwise it is read from
 * the "begin date" of the first node in a project.xml file beside the model. Failing that, it is a
 * calendar built from the collaboration and knowledge space names. The behaviour then rewrites the
 * runSyncResponse variable and marks itself, its node's behaviour and the whole execution as
 * ended. The four model fields are only kept and handed out through their getters and setters.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.calculate;

import fr.belmerix.gind.commons.utils.uri.URIHelper;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.process.instance.GJaxbRunSyncResponse;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.interfaces.CalculateProcessBehaviourItf;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CalculateProcessBehaviour extends ScopeBehaviour implements CalculateProcessBehaviourItf {
	/**
	 * Only the yyyy-MM-dd part of the project's begin date is parsed with this pattern.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	private GJaxbGenericModel projectModel = null;
	private GJaxbGenericModel riskModel = null;
	private GJaxbGenericModel functionModel = null;
	private GJaxbGenericModel resourceModel = null;

	public CalculateProcessBehaviour() throws Exception {
		super();
	}

	@Override
	public void executeOnStarted(Execution execution) throws Exception {
		GJaxbRunSync request = ProcessBehaviour.getRequest(execution);

		// Only calculation runs get a start date, and the execution type must not be null here.
		// Every other type goes straight to the end steps below.
		if (request.getExecutionType().equals(GJaxbExecType.CALCULATION)) {
			if (request.getStartDate() == null) {
				// project.xml is resolved against the model's base URI. new File(URI) accepts only
				// file: URIs and throws for any other scheme.
				URI projectURI = URIHelper.resolve(getNode().getModel().getBaseURI(), "project.xml");

				if (new File(projectURI).exists()) {
					GJaxbGenericModel projectModel = XMLJAXBContext.getInstance().unmarshallDocument(projectURI.toURL(), GJaxbGenericModel.class);

					// The project file must hold at least one node, and its first node must have a
					// "begin date" property. If not, the run uses the same fallback as when the
					// file is missing.
					if ((!projectModel.getNode().isEmpty()) && GenericModelHelper.findProperty("begin date", projectModel.getNode().get(0).getProperty()) != null) {
						GJaxbNode project = projectModel.getNode().get(0);
						String startDateProp = GenericModelHelper.findProperty("begin date", project.getProperty()).getValue();
						// The value is cut at its first "T" to drop any time part, and then all
						// double and single quotes are removed. A quoted date-time therefore ends
						// up as a bare yyyy-MM-dd string.
						String startDateString = startDateProp.split("T")[0].replace("\"", "").replace("'", "");

						Date startDate = dateFormatter.parse(startDateString);
						// The parsed date is also written back into the request, so later readers
						// of the request see it. The context receives its own, separately built
						// calendar.
						request.setStartDate(XMLGregorianCalendarHelper.getInstance().getNewCalendar(startDate));
						execution.getContext().put("startDate", XMLGregorianCalendarHelper.getInstance().getNewCalendar(startDate));
					} else {
						execution.getContext().put("startDate", XMLGregorianCalendarHelper.getInstance().getNewCalendar(request.getCollaborationName(), request.getKnowledgeSpaceName()));
					}
				} else {
					execution.getContext().put("startDate", XMLGregorianCalendarHelper.getInstance().getNewCalendar(request.getCollaborationName(), request.getKnowledgeSpaceName()));
				}
			} else {
				execution.getContext().put("startDate", request.getStartDate());
			}
		}

		// The end work runs synchronously inside the start. Nothing is left pending once this call
		// returns.
		executeOnEnded(execution);

		execution.setStatusActivity(this, AbstractBehaviour.Status.ENDED);
		execution.setStatusActivity(getNode().getBehaviour(), AbstractBehaviour.Status.ENDED);
		execution.setStatus(Execution.Status.ENDED);
	}

	@Override
	public void executeOnEnded(Execution execution) throws Exception {
		// runSyncResponse must already hold a DOM element. Its owner document is unmarshalled,
		// marshalled again and then assigned back to the variable.
		Element responseElmt = (Element) execution.getVariableValue("runSyncResponse").getValue(execution);
		GJaxbRunSyncResponse response = XMLJAXBContext.getInstance().unmarshallDocument(responseElmt.getOwnerDocument(), GJaxbRunSyncResponse.class);
		ProcessBehaviour.getRequest(execution);
		Document respDoc = XMLJAXBContext.getInstance().marshallAnyElement(response);
		execution.assignVariableValue("runSyncResponse", respDoc.getDocumentElement());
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

	public GJaxbGenericModel getProjectModel() {
		return projectModel;
	}

	public void setProjectModel(GJaxbGenericModel projectModel) {
		this.projectModel = projectModel;
	}
}
