/*
 * Deploys a process model file: it parses the model, takes its first Process node, builds a
 * process reference from the process name and a deployment id, and writes that reference back into
 * the model. getDefaultPrioProcessWSDL then writes a generic WSDL next to the process file, with
 * its service renamed to that reference, and copies the supporting schemas beside it.
 * validResource looks the service up again under the same reference and packs the endpoint address
 * and naming values into a Resource. The lookup only succeeds because both methods use the same
 * processRef string.
 */
package fr.belmerix.gind.workflow.engine.prio.deployer;

import fr.belmerix.gind.commons.utils.os.OSValidator;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.marshaller.AbstractManager;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.transport.protocol.soap.binding.SOAPBindingHelper;
import fr.belmerix.gind.workflow.engine.services.deployer.AbstractDeployer;
import fr.belmerix.gind.workflow.engine.services.deployer.Resource;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPort;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTService;
import gind.org.xmlsoap.schemas.wsdl.ObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Deployer of PRIO process resources.
 *
 */
public class PRIODeployer extends AbstractDeployer {

	/** The log. */
	private static Logger LOG = LoggerFactory.getLogger(PRIODeployer.class);

	/**
	 * Return the resource extensions detected by this deployer, e.g. "prio"
	 * 
	 * @return the extension of resource
	 */
	@Override
	public String getExtension() {
		// Resources are matched by this extension, and validResource reuses it to derive the
		// sibling WSDL path by replacing the trailing ".prio".
		return "prio";
	}

	/**
	 * check validity.
	 *
	 * @param processResource the process resource
	 * @param mainDirectory the main directory
	 * @return the resource
	 * @throws Exception 
	 */
	public Resource validResource(File processResource, File mainDirectory) throws Exception {
		// The process file is parsed to DOM first and then unmarshalled into the generic model
		// that the lookups below read.
		Document processDoc = DOMUtil.getInstance().parse(processResource);

		GJaxbGenericModel processModel = XMLJAXBContext.getInstance().unmarshallDocument(processDoc, GJaxbGenericModel.class);

		GenericModelManager processModelManager = new GenericModelManager(processModel);
		// Only the first node of type Process in the collaborative namespace is used; if the model
		// has none, get(0) on the empty list throws.
		GJaxbNode process = processModelManager.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Process")).get(0);
		String processId = RegExpHelper.toRegexFriendlyName(process.getId());
		// Name, collaborationName and knowledgeSpaceName come from the process node's properties
		// and the model's global properties respectively.
		String processName = RegExpHelper.toRegexFriendlyName(GenericModelHelper.findProperty("name", process.getProperty()).getValue());
		String collaborationName = RegExpHelper
				.toRegexFriendlyName(GenericModelHelper.findProperty("collaborationName", processModel.getGlobalProperties().getProperty()).getValue());
		String knowledgeSpaceName = RegExpHelper
				.toRegexFriendlyName(GenericModelHelper.findProperty("knowledgeSpaceName", processModel.getGlobalProperties().getProperty()).getValue());

		LOG.trace("collaborationName: {}", collaborationName);
		LOG.trace("knowledgeSpaceName: {}", knowledgeSpaceName);
		LOG.trace("processResource: {}", processResource);
		LOG.trace("processId: {}", processId);

		// This random id is kept only when the resource path does not contain the knowledge space
		// name.
		String idFile = "deployment_" + UUID.randomUUID() + "_for_process_" + processId;
		// Example: for "/repo/dep42/ks1/p.prio" with knowledgeSpaceName "ks1", the prefix before
		// "ks1" minus one character (the separator) is "/repo/dep42", and the last segment "dep42"
		// becomes the id.
		if (processResource.toString().contains(knowledgeSpaceName)) {
			idFile = processResource.toString().substring(0, processResource.toString().indexOf(knowledgeSpaceName) - 1);
			LOG.trace("before deploymentId: {}", idFile);
			int lastSep = -1;
			// The separator is chosen by OS; if none is found lastIndexOf gives -1, the +1 makes
			// it 0, and the whole prefix is kept.
			if (OSValidator.isWindows()) {
				lastSep = idFile.lastIndexOf("\\") + 1;
			} else {
				lastSep = idFile.lastIndexOf("/") + 1;
			}
			idFile = idFile.substring(lastSep, idFile.length());
			LOG.trace("after deploymentId: {}", idFile);
		}

		// Example: name "order" and id "dep42" give "order__d_dep42", which replaces both the
		// Process node name and the model name.
		String processRef = processName + "__d_" + idFile;
		GenericModelHelper.findProperty("name", process.getProperty()).setValue(processRef);
		processModel.setName(processRef);

		// The regex is anchored at the end, so "x.prio" becomes "x.wsdl" and only the final
		// extension is replaced.
		File wsdlFile = new File(processResource.toString().replaceAll("\\." + getExtension() + "$", ".wsdl"));
		// This rewrites the WSDL file on disk, naming its service processRef, which is what makes
		// the lookup below match.
		GJaxbTDefinitions wsdl = getDefaultPrioProcessWSDL(processRef, wsdlFile);

		WSDLDefinitionsManager wsdlManager = new WSDLDefinitionsManager(wsdl);
		wsdlManager = new WSDLDefinitionsManager(wsdl);

		processModelManager.setWsdlDefinitionsManager(wsdlManager);
		// Target namespace plus processRef is the same name getDefaultPrioProcessWSDL gave the
		// service.
		QName serviceQName = new QName(wsdl.getTargetNamespace(), processRef);

		GJaxbTService service = wsdlManager.getService(serviceQName);
		if (service == null)
			throw new Exception("Impossible to find service corresponding to process: " + serviceQName + " -> wsdl url: '" + wsdlFile.toString()
					+ "' -> process url: '" + processResource.toString() + "' -> processId: " + processId);
		// The assert only runs when assertions are enabled; otherwise the first port is taken
		// whatever the count.
		assert service.getPort().size() == 1 : "Service must have one endpoint: " + service.getPort();
		GJaxbTPort endpoint = service.getPort().get(0);
		// URI.create throws on a malformed address, and toURL throws if the address is not
		// absolute.
		String endpointURL = SOAPBindingHelper.getSOAPAddress(endpoint);

		// The Resource bundles the process and WSDL files, service and port names, endpoint URL,
		// naming values and deployment id.
		return new Resource(processResource, wsdlFile, mainDirectory, serviceQName, endpoint.getName(), URI.create(endpointURL).toURL(),
				collaborationName, knowledgeSpaceName, idFile,
				XMLGregorianCalendarHelper.getInstance().getNewCalendar(collaborationName, knowledgeSpaceName).toGregorianCalendar().getTime());
	}

	/**
	 * The wsdl is overwritted by one generic.
	 *
	 * @param processRef the process ref
	 * @param wsdlFile the wsdl output file
	 * @return the default PRIO process WSDL
	 * @throws Exception the exception
	 */
	public static GJaxbTDefinitions getDefaultPrioProcessWSDL(String processRef, File wsdlFile) throws Exception {
		// get the default PRIO process WSDL
		GJaxbTDefinitions wsdl = XMLJAXBContext.getInstance().unmarshallDocument(
				Thread.currentThread().getContextClassLoader().getResource("wsdl/ProcessInstance.wsdl"), GJaxbTDefinitions.class);

		// change the name of the service
		WSDLDefinitionsManager wsdlManager = new WSDLDefinitionsManager(wsdl);
		// Only the first service of the classpath template and its first port are renamed; the
		// port becomes processRef plus "SoapEndpoint".
		wsdlManager.getServices()[0].setName(processRef);
		wsdlManager.getServices()[0].getPort().get(0).setName(processRef + "SoapEndpoint");
		// Marshalling happens after the renames, so the written file carries the new names.
		Document doc = XMLJAXBContext.getInstance().marshallAnyElement(new ObjectFactory().createDefinitions(wsdl));

		// write the wsdl and its schemas next to the process file
		File xsdDefaultProcessDataFile = new File(wsdlFile.getParentFile(), "../schema/ProcessInstanceData.xsd");

		// Schema paths resolve from the WSDL's parent directory upward, e.g. "d/bin/x.wsdl" gives
		// "d/bin/../generated/generated/generated/schema/metaModel.xsd".
		File xsdMetaModelFile = new File(wsdlFile.getParentFile(), "../generated/generated/generated/schema/metaModel.xsd");

		File xsdGenericModelFile = new File(wsdlFile.getParentFile(), "../generated/generated/generated/schema/genericModel.xsd");

		File xsdSimulationProcessResultFile = new File(wsdlFile.getParentFile(), "../generated/schema/simulationProcessResult.xsd");

		File xsdIndicatorFile = new File(wsdlFile.getParentFile(), "../generated/generated/schema/indicators.xsd");

		// Commons IO creates missing parent directories and overwrites existing files, so each
		// deployment replaces the WSDL and the schemas.
		FileUtils.copyInputStreamToFile(new ByteArrayInputStream(XMLPrettyPrinter.print(doc).getBytes()), wsdlFile);
		// getResource returns null for a missing classpath entry, and openStream on it then throws
		// a NullPointerException.
		FileUtils.copyInputStreamToFile(Thread.currentThread().getContextClassLoader().getResource("schema/ProcessInstanceData.xsd").openStream(),
				xsdDefaultProcessDataFile);

		FileUtils.copyInputStreamToFile(
				Thread.currentThread().getContextClassLoader().getResource("generated/generated/generated/schema/metaModel.xsd").openStream(),
				xsdMetaModelFile);

		FileUtils.copyInputStreamToFile(
				Thread.currentThread().getContextClassLoader().getResource("generated/generated/generated/schema/genericModel.xsd").openStream(),
				xsdGenericModelFile);

		FileUtils.copyInputStreamToFile(
				Thread.currentThread().getContextClassLoader().getResource("generated/schema/simulationProcessResult.xsd").openStream(),
				xsdSimulationProcessResultFile);

		FileUtils.copyInputStreamToFile(Thread.currentThread().getContextClassLoader().getResource("generated/generated/schema/indicators.xsd").openStream(),
				xsdIndicatorFile);

		// The result is read back from the written file's URL, so it reflects what was saved
		// rather than the in-memory object.
		return XMLJAXBContext.getInstance().unmarshallDocument(wsdlFile.toURI().toURL(), GJaxbTDefinitions.class);
	}

	@Override
	public String findOutputVariable(Resource rsc, AbstractManager<?> manager, QName serviceQName) {
		// The same output variable name is returned for every resource, manager and service.
		return "runSyncResponse";
	}

}
