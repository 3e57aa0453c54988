package fr.belmerix.gind.workflow.engine.compiler;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.engine.Process;
import fr.belmerix.gind.workflow.engine.expression.ExpressionEvaluator;
import fr.belmerix.gind.workflow.engine.message.BindingInputMessageAdapter;
import fr.belmerix.gind.workflow.engine.message.BindingOutputMessageAdapter;
import fr.belmerix.gind.workflow.engine.partners.PartnerEvaluator;
import fr.belmerix.gind.workflow.engine.services.deployer.AbstractDeployer;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.net.URL;

import org.w3c.dom.Document;

/**
 * Compiles process models of one kind into processes; found by the engine through ServiceLoader.
 */
public abstract class AbstractCompiler {

	protected ExpressionEvaluator expressionEvaluator = null;
	protected PartnerEvaluator partnerEvaluator = null;
	protected Class<? extends BindingInputMessageAdapter> inputMessageAdapterClass = null;
	protected Class<? extends BindingOutputMessageAdapter> outputMessageAdapterClass = null;

	public AbstractCompiler() throws Exception {
		this.initByDefault();
	}

	/**
	 * Sets the expression and partner evaluators and the message adapters of the compiled processes.
	 */
	public abstract void initByDefault() throws Exception;

	public abstract Process[] compile(Document processModel, GJaxbTDefinitions wsdl, GJaxbGenericModel projectModel, GJaxbGenericModel riskModel,
			GJaxbGenericModel functionModel, GJaxbGenericModel resourceModel, URL[] otherFiles, String collaborationName, String knowledgeSpaceName)
			throws Exception;

	/**
	 * @return the deployer of the resources of the models this compiler compiles
	 */
	public abstract AbstractDeployer getDeployer();
}
