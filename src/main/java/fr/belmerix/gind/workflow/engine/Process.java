package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.humantask.GJaxbAddTaskASync;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * A compiled process: the top scope, its model and WSDL, the variables its messages go in and out of, and the
 * to-do entries of its tasks.
 */
public class Process extends Scope {

	private GJaxbGenericModel subProcess = null;
	private GJaxbTDefinitions wsdl = null;
	private final Map<String, QName> inputMessageDefinitions = new LinkedHashMap<>();
	private final Map<String, QName> outputMessageDefinitions = new LinkedHashMap<>();
	private final Map<Node, GJaxbAddTaskASync> deployedTasks = new ConcurrentHashMap<>();

	public Process(String name, ScopeBehaviour behaviour) {
		super(null, name, behaviour);
	}

	public GJaxbGenericModel getSubProcess() {
		return this.subProcess;
	}

	public void setSubProcess(GJaxbGenericModel subProcess) {
		this.subProcess = subProcess;
	}

	public GJaxbTDefinitions getWsdl() {
		return this.wsdl;
	}

	public void setWsdl(GJaxbTDefinitions wsdl) {
		this.wsdl = wsdl;
	}

	/**
	 * @param variableName the variable a received message of that WSDL message goes in
	 */
	public void addInputMessageDefinition(String variableName, QName message) {
		this.inputMessageDefinitions.put(variableName, message);
	}

	public Map<String, QName> getInputMessageDefinitions() {
		return this.inputMessageDefinitions;
	}

	/**
	 * @param variableName the variable the reply of that WSDL message is read from
	 */
	public void addOutputMessageDefinition(String variableName, QName message) {
		this.outputMessageDefinitions.put(variableName, message);
	}

	public Map<String, QName> getOutputMessageDefinitions() {
		return this.outputMessageDefinitions;
	}

	/**
	 * @param request the to-do entry of the task, sent to the human task service when the process is deployed
	 */
	public void addDeployedTasks(Node task, GJaxbAddTaskASync request) {
		this.deployedTasks.put(task, request);
	}

	public Map<Node, GJaxbAddTaskASync> getDeployedTasks() {
		return this.deployedTasks;
	}
}
