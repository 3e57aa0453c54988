/*
 * Base for generators built from an execution and a node, exposing an operation name, SOAP action,
 * endpoint address and request document.
 */
package fr.belmerix.gind.workflow.engine.prio.function;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;

import org.w3c.dom.Document;

public abstract class AbstractFunctionGenerator {

	/**
	 * These four fields start null and no code here sets them, so each getter returns null until a
	 * subclass assigns the field.
	 */
	protected String operationName = null;

	protected String soapAction = null;

	protected String endpointAddress = null;

	protected Document request = null;

	protected Execution execution = null;

	protected Node node = null;

	public AbstractFunctionGenerator(Execution execution, Node node) {
		this.execution = execution;
		this.node = node;
	}

	public String getOperationName() {
		return operationName;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public String getEndpointAddress() {
		return endpointAddress;
	}

	public Document getRequest() {
		return request;
	}

}
