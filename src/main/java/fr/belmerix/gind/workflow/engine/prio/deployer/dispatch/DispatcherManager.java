/*
 * Sends process deployments, undeployments and deployment-service subscriptions to every workflow
 * engine listed in a JSON configuration, and leaves the choice of execution engine to a strategy
 * class loaded by name. The constructor builds an ordered map from engine name to deployer URL.
 * deploy stores every engine's result in the strategy's map, keyed by the first engine's result.
 * undeploy finds that entry by service QName and removes it, and next asks the strategy which
 * stored result to use. For a given process, deploy must run before next or undeploy.
 */
package fr.belmerix.gind.workflow.engine.prio.deployer.dispatch;

import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentService;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentServiceResponse;
import fr.belmerix.gind.process.GJaxbUndeploy;
import fr.belmerix.gind.process.GJaxbUndeployResponse;
import fr.belmerix.gind.workflow.engine.ProcessClient;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class provides Workflow Engines list.
 * For each process deploy call on all Workflow Engine
 * The first Workflow Engine act as master
 * methods next(:GJaxbDeployResult) allows to alternate WE used as execution thread
 * methods getWorkflowEngines return all engines availabe
 */
public class DispatcherManager {

	private static Logger LOG = LoggerFactory.getLogger(DispatcherManager.class);

	/**
	 * Stays null when the context has no "workflowEngines" entry.
	 */
	private AbstractDispatcherStrategy strategy = null;

	/**
	 * Keeps configuration order, so the first configured engine's result lands at index 0 of every
	 * fan-out list.
	 */
	protected Map<String, String> workflowEngineDeployerClients = new LinkedHashMap<>();

	/**
	 * The context needs "workflowEngines" as a JSON array of objects with "url" and "name", a
	 * "host" entry, and "dispatcher-strategy" as a class name.
	 */
	public DispatcherManager(Map<String, Object> context) throws Exception {
		if (context != null && context.get("workflowEngines") != null) {
			// create workflow engine deployer client list
			JSONArray array = new JSONArray(context.get("workflowEngines").toString());
			for (int i = 0; i < array.length(); i++) {
				JSONObject weUrl = array.getJSONObject(i);
				String url = weUrl.getString("url").trim() + "_deployerService";
				// if host of definedWE equals to the private host, replace url by localhost
				// url
				URI urlDefinedWF = URI.create(url);
				// If the context "host" equals the URL's host, the URL is rebuilt against
				// localhost with the same port and path.
				if (context.get("host").toString().trim().equals(urlDefinedWF.getHost().trim())) {
					url = IPUtil.TRANSPORT_PROTOCOL.HTTP + "://localhost:" + urlDefinedWF.getPort()
							+ urlDefinedWF.getPath();
				}

				String name = weUrl.getString("name").trim();
				// When two entries share a name, the first one is kept and later ones are dropped.
				if (workflowEngineDeployerClients.get(name) == null) {
					workflowEngineDeployerClients.put(name, url);
				}

			}
			// Checked only when assertions are enabled.
			assert (workflowEngineDeployerClients.size() > 0) : "No workflow engine setted !!!";
			String strategyClassName = (String) context.get("dispatcher-strategy");
			// The class must have an accessible no-argument constructor and extend
			// AbstractDispatcherStrategy, otherwise the cast fails.
			strategy = (AbstractDispatcherStrategy) Class.forName(strategyClassName).newInstance();
		}
	}

	// public methods
	public GJaxbDeployResult deploy(ByteArrayOutputStream output, List<GJaxbProperty> properties,
			String collaborationName, String knowledgeSpaceName) {
		// Deploy on all workflow engine
		List<GJaxbDeployResult> res = Collections.synchronizedList(new ArrayList<GJaxbDeployResult>());
		// Deploys to engines one after another in map order. A failure is rethrown unchecked,
		// skips the remaining engines and records nothing.
		workflowEngineDeployerClients.forEach((name, url) -> {
			try {
				ProcessClient w = new ProcessClient(url);
				res.add(w.deploy(name, output, properties, collaborationName, knowledgeSpaceName));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Put list of wce: the first is the creator
		strategy.getDeployProcessesAdresses().put(res.get(0), res);
		// Just return the created object 
		return res.get(0);
	}

	/**
	 * Undeploys the process from every engine using the key stored by deploy and returns the first
	 * engine's response.
	 */
	public GJaxbUndeployResponse undeploy(QName processQName, String collaborationName, String knowledgeSpaceName) {
		// Find deployProcesse for current processQName
		Map.Entry<GJaxbDeployResult, List<GJaxbDeployResult>> entryFound = null;
		// The strategy's map is shared with next, so the lookup holds its lock.
		synchronized (strategy.getDeployProcessesAdresses()) {
			for (Map.Entry<GJaxbDeployResult, List<GJaxbDeployResult>> entry : strategy.getDeployProcessesAdresses()
					.entrySet()) {
				// The loop does not break, so a later matching entry replaces an earlier one.
				if (entry.getKey().getServiceQName().equals(processQName)) {
					entryFound = entry;
				}
			}
		}
		if (entryFound == null) {
			throw new IllegalArgumentException("No process deployed as " + processQName);
		}
		GJaxbDeployResult resultKey = entryFound.getKey();

		List<GJaxbUndeployResponse> res = Collections.synchronizedList(new ArrayList<GJaxbUndeployResponse>());
		// Every engine receives the same master key, not its own deploy result.
		this.workflowEngineDeployerClients.values().stream().forEach(url -> {
			try {
				GJaxbUndeploy undeploy = new GJaxbUndeploy();
				undeploy.setRequest(resultKey);
				undeploy.setCollaborationName(collaborationName);
				undeploy.setKnowledgeSpaceName(knowledgeSpaceName);
				ProcessClient w = new ProcessClient(url);
				res.add(w.undeploy(undeploy));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Remove the process from the list, so next will not be called for it
		strategy.getDeployProcessesAdresses().remove(resultKey);

		// With no engines configured the list is empty and get(0) throws.
		return res.get(0);
	}

	/**
	 * Forwards the same subscription to every engine and returns only the first engine's response.
	 */
	public GJaxbSubscribeOnDeploymentServiceResponse subscribeOnDeploymentService(
			GJaxbSubscribeOnDeploymentService parameters, String collaborationName, String knowledgeSpaceName) {
		List<GJaxbSubscribeOnDeploymentServiceResponse> res = Collections
				.synchronizedList(new ArrayList<GJaxbSubscribeOnDeploymentServiceResponse>());
		this.workflowEngineDeployerClients.values().stream().forEach(url -> {
			try {
				ProcessClient w = new ProcessClient(url);
				res.add(w.subscribeOnDeploymentService(parameters));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return res.get(0);
	}

	/**
	 * The key must be a result previously returned by deploy. The strategy chooses which engine's
	 * result handles the call.
	 */
	public GJaxbDeployResult next(GJaxbDeployResult key) {
		GJaxbDeployResult wcd = strategy.next(key);
		LOG.trace("Send on workflow engine: {}", wcd.getEndpointAddress());
		return wcd;
	}

	/**
	 * Creates a new client for each URL on every call; these are not cached.
	 */
	public List<ProcessClient> getWorkflowEngineDeployerClients() {
		List<ProcessClient> res = new ArrayList<>();
		this.workflowEngineDeployerClients.forEach((name, url) -> {
			try {
				ProcessClient w = new ProcessClient(url);
				res.add(w);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return res;
	}

	/**
	 * The HashMap does not keep configuration order, unlike getWorkflowEngineDeployerClients.
	 */
	public Map<String, ProcessClient> getWorkflowEngines() {
		Map<String, ProcessClient> res = new HashMap<>();
		this.workflowEngineDeployerClients.forEach((name, url) -> {
			ProcessClient w = null;
			try {
				w = new ProcessClient(url);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			res.put(name, w);
		});
		return res;
	}
}
