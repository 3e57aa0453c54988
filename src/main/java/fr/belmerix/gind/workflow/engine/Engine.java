package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.humantask.GJaxbAddTaskASync;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.humantask.service.HumantaskSOAPImpl;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.monitoring.interceptor.SOAPSenderMonitoringThreadLocal;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.workflow.engine.compiler.AbstractCompiler;
import fr.belmerix.gind.workflow.engine.prio.deployer.RepositoryManager;
import fr.belmerix.gind.workflow.engine.services.deployer.AbstractNotifierDeployer;
import fr.belmerix.gind.workflow.engine.services.deployer.Resource;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The workflow engine: deploys process resources with the compiler of their kind and runs process instances.
 * Its settings: governance, humantask, monitoring, monitoring-server, host, repository, standalone.
 */
public class Engine {

	private static final Logger LOG = LoggerFactory.getLogger(Engine.class);

	/** The world models read beside a process file. */
	private static final String PROJECT = "project.xml";
	private static final String RESOURCES = "resources.xml";

	private final Properties settings;

	private final List<AbstractCompiler> compilers = new ArrayList<>();

	private final List<AbstractNotifierDeployer> notifierDeployers = new ArrayList<>();

	private final RepositoryManager repository = new RepositoryManager();

	private final ProcessFactory processFactory = new ProcessFactory();

	private final NotificationManager notificationManager = new NotificationManager();

	/** The deployed processes by name, with their resource. */
	private final Map<String, Process> processes = new ConcurrentHashMap<>();
	private final Map<Process, Resource> resources = new ConcurrentHashMap<>();

	/** The executions running, by deployed process. */
	private final Map<Process, List<Execution>> runningExecutions = new ConcurrentHashMap<>();

	private Humantask humanTaskApi = null;

	public Engine(Properties settings) throws Exception {
		this.settings = settings;
		ServiceLoader.load(AbstractCompiler.class).forEach(this.compilers::add);
		ServiceLoader.load(AbstractNotifierDeployer.class).forEach(d -> {
			d.setEngine(this);
			this.notifierDeployers.add(d);
		});
		this.repository.initialize(settings.getProperty("repository"));
		SPIWebServicePrimitives.strictStandAloneMode = Boolean.parseBoolean(settings.getProperty("standalone"));
		if (SPIWebServicePrimitives.strictStandAloneMode) {
			HumantaskSOAPImpl local = new HumantaskSOAPImpl();
			LocalRegistry.getInstance().registerWSImplementation(local);
			this.humanTaskApi = local;
		} else if (settings.getProperty("humantask") != null) {
			this.humanTaskApi = HumanTaskClient.createClient(settings.getProperty("humantask"));
		}
	}

	/**
	 * Deploys a process resource: a zip, or a folder holding the process file and its world models.
	 *
	 * @return the service the process is deployed as
	 */
	public GJaxbDeployResult deploy(File resource) throws Exception {
		List<String> extensions = this.compilers.stream().map(c -> c.getDeployer().getExtension()).toList();
		File zip = resource;
		RepositoryManager.RepositoryResult stored;
		try {
			if (resource.isDirectory()) {
				zip = Files.createTempFile(resource.getName(), ".zip").toFile();
				zip(resource, zip);
			}
			String name = resource.getName().replace(".zip", "");
			stored = this.repository.addResource(extensions, name, new DataHandler(new FileDataSource(zip)));
		} finally {
			if (zip != resource) {
				zip.delete();
			}
		}
		File processFile = stored.getProcessFile();
		File folder = processFile.getParentFile();
		AbstractCompiler compiler = this.compilers.stream()
				.filter(c -> c.getDeployer().getExtension().equals(FileUtil.getExtension(processFile.getName()))).findFirst().orElseThrow();
		Resource rsc = compiler.getDeployer().validResource(processFile, stored.getMainDirectory());

		GJaxbTDefinitions wsdl = XMLJAXBContext.getInstance().unmarshallDocument(rsc.getWsdlFile().toURI().toURL(), GJaxbTDefinitions.class);
		List<File> worldModels = new ArrayList<>();
		GJaxbGenericModel project = worldModel(folder, PROJECT, worldModels);
		GJaxbGenericModel objectives = worldModel(folder, RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME) + ".xml", worldModels);
		GJaxbGenericModel contextPartners = worldModel(folder, RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME) + ".xml",
				worldModels);
		GJaxbGenericModel resources = worldModel(folder, RESOURCES, worldModels);
		List<URL> otherFiles = new ArrayList<>();
		try (var files = Files.walk(folder.toPath())) {
			for (Path p : files.filter(Files::isRegularFile).toList()) {
				if (!p.toFile().equals(processFile) && !worldModels.contains(p.toFile())) {
					otherFiles.add(p.toUri().toURL());
				}
			}
		}
		Process process = compiler.compile(DOMUtil.getInstance().parse(processFile), wsdl, project, objectives, contextPartners, resources,
				otherFiles.toArray(new URL[0]), rsc.getCollaborationName(), rsc.getKnowledgeSpaceName())[0];
		// the process is the service it is deployed as
		String processRef = rsc.getServiceQName().getLocalPart();
		process.setName(processRef);
		GenericModelHelper.findProperty("name", process.getModel().getProperty()).setValue(processRef);
		this.processes.put(processRef, process);
		this.resources.put(process, rsc);

		if (this.humanTaskApi != null) {
			for (Map.Entry<Node, GJaxbAddTaskASync> entry : process.getDeployedTasks().entrySet()) {
				entry.getValue().getTask().setProcessInstanceId(processRef);
				String id = this.humanTaskApi.addTaskASync(entry.getValue()).getDeployedTaskId();
				entry.getKey().getModel().setUserData("mongoTaskId", id);
			}
		}

		GJaxbDeployResult result = new GJaxbDeployResult();
		result.setServiceQName(rsc.getServiceQName());
		result.setEndpointName(rsc.getEndpointName());
		result.setEndpointAddress(rsc.getEndpointURL().toString());
		for (AbstractNotifierDeployer notifier : this.notifierDeployers) {
			notifier.notifyOnDeploy(result, rsc.getCollaborationName(), rsc.getKnowledgeSpaceName());
		}
		LOG.info("deployed process {}", processRef);
		return result;
	}

	/**
	 * @return the world model of that name in the folder, or null
	 */
	private static GJaxbGenericModel worldModel(File folder, String name, List<File> worldModels) throws Exception {
		File file = new File(folder, name);
		if (!file.exists()) {
			return null;
		}
		worldModels.add(file);
		return XMLJAXBContext.getInstance().unmarshallDocument(file.toURI().toURL(), GJaxbGenericModel.class);
	}

	private static void zip(File folder, File zip) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)); var files = Files.walk(folder.toPath())) {
			for (Path p : files.filter(Files::isRegularFile).toList()) {
				out.putNextEntry(new ZipEntry(folder.getName() + "/" + folder.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
				Files.copy(p, out);
				out.closeEntry();
			}
		}
	}

	/**
	 * Runs a process instance of the deployed process on the request (a SOAP envelope whose body is runSync or
	 * runASync), to its end.
	 *
	 * @return the reply
	 */
	public Element run(String processName, Document envelope) throws Exception {
		Process process = this.processes.get(processName);
		if (process == null) {
			throw new Exception("No process deployed as " + processName);
		}
		Resource rsc = this.resources.get(process);
		Document payload = SOAPHandler.extractPayload(envelope);
		Execution instance = new Execution(processName + "_instance_" + UUID.randomUUID());
		Map<String, Object> context = instance.getContext();
		this.settings.forEach((k, v) -> context.put(k.toString(), v));
		context.put("soapHeader", SOAPHeader.fromEnvelope(envelope));
		context.put("sender", new SOAPSenderMonitoringThreadLocal(Boolean.parseBoolean(this.settings.getProperty("monitoring"))
				? ProcessMonitoringClient.createClient(this.settings.getProperty("monitoring-server"))
				: null));
		context.put("serviceQName", rsc.getServiceQName());
		context.put("endpointName", rsc.getEndpointName());
		context.put("endpointURL", rsc.getEndpointURL());
		context.put("operation", payload.getDocumentElement().getLocalName());
		List<Execution> running = this.runningExecutions.computeIfAbsent(process, p -> new CopyOnWriteArrayList<>());
		running.add(instance);
		try {
			return instance.start(process, payload);
		} finally {
			running.remove(instance);
		}
	}

	public Map<Process, List<Execution>> getRunningExecutions() {
		return this.runningExecutions;
	}

	/**
	 * @return the human task service the to-do entries are sent to, or null
	 */
	public Humantask getHumanTaskApi() {
		return this.humanTaskApi;
	}

	public ProcessFactory getProcessFactory() {
		return this.processFactory;
	}

	public NotificationManager getNotificationManager() {
		return this.notificationManager;
	}
}
