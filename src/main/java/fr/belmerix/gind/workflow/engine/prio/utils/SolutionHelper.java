/*
 * Deploys every process that composes a solution node and records the results on that solution. A
 * Cypher query to the core graph service finds the processes linked to the solution by a Compose
 * edge. Each process is deployed through ProcessHelper, and its deployment details are collected
 * into a JSON array. That array is written to the solution's processInstances property, and the
 * node is then sent back with updateNode.
 */
package fr.belmerix.gind.workflow.engine.prio.utils;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbProcessToDeploy;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.engine.prio.deployer.dispatch.DispatcherManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionHelper {

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	 * doubled again. For example, a'b becomes a\'b and a\b becomes a\\b. A null value is returned
	 * as null.
	 */
	private static String escapeCypherString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	public static GJaxbNode _deploySolution(DispatcherManager dispatcher, SystemGov systemGov, CoreGov core, ModelsGov modelsGov, String collaboration, String knowledgeSpaceName, GJaxbNode solution) throws Exception {
		try {
			// Identify the processes composing the solution
			String query = "match (p:instance:" + Neo4JReqConstant.collab("Process") + ")-[r:" + Neo4JReqConstant.uml("Compose") + "]->(s:instance:" + Neo4JReqConstant.collab("Solution") + " { modelNodeId: '"
					+ escapeCypherString(Neo4JId.createIdUsingCollaboration(solution.getId(), collaboration, knowledgeSpaceName)) + "'}) return distinct p";
			// The query and the update further down both target the same collaboration and
			// knowledge space passed in by the caller.
			GJaxbQuery queryReq = new GJaxbQuery();
			queryReq.setQuery(query);
			queryReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			queryReq.getSelectedKnowledgeSpace().setCollaborationName(collaboration);
			queryReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			GJaxbQueryResponse queryResp = core.query(queryReq);

			// A missing single result or missing model is raised as an error rather than treated
			// as zero processes.
			if (queryResp.getSingle() == null || queryResp.getSingle().getGenericModel() == null) {
				throw new Exception("No process found composing the solution: " + GenericModelHelper.getName(solution) + " (id=" + solution.getId()
						+ "). The 'Compose' edge between the process and the solution may not have been persisted yet in the graph.");
			}

			GJaxbGenericModel processes = queryResp.getSingle().getGenericModel();

			// A model that holds no nodes is also an error, so the solution is never updated with
			// an empty processInstances array.
			if (processes.getNode().isEmpty()) {
				throw new Exception("None process composes the solution: " + GenericModelHelper.getName(solution));
			}

			JSONArray processInstances = new JSONArray();
			/*
			 * Deploy the processes and collect their deployment results.
			 */
			for (GJaxbNode process : processes.getNode()) {
				GJaxbProcessToDeploy sampledProcess = new GJaxbProcessToDeploy();
				sampledProcess.setProcessId(process.getId());
				sampledProcess.setProcessName(GenericModelHelper.getName(process));
				// Processes are deployed one at a time. If a deployment throws, the exception
				// leaves the method and the solution is not updated.
				GJaxbDeployResult responseDeploy = ProcessHelper.deployProcess(dispatcher, systemGov, modelsGov, collaboration, knowledgeSpaceName, sampledProcess);

				JSONObject processInstance = new JSONObject();
				// Describe the deployed process instance
				processInstance.put("processInstanceId", responseDeploy.getProcessInstanceId());
				processInstance.put("processId", process.getId());
				processInstance.put("processName", GenericModelHelper.getName(process));
				processInstance.put("processEndpointAddress", responseDeploy.getEndpointAddress());
				processInstance.put("processEndpointName", responseDeploy.getEndpointName());
				processInstance.put("processServiceQName", responseDeploy.getServiceQName());
				processInstance.put("processInternalEndpointAddress", responseDeploy.getInternalEndpointAddress());
				processInstance.put("processResourceUrl", responseDeploy.getProcessResourceUrl());
				processInstance.put("processWorkflowEngineName", responseDeploy.getWorkflowEngineName());

				processInstances.put(processInstance);
			}

			// Update the properties of the solution
			GenericModelHelper.findProperty("processInstances", solution.getProperty(), true).setValue(processInstances.toString());

			// Remote call
			GJaxbUpdateNode request = new GJaxbUpdateNode();
			// The node sent is the same object whose processInstances property was just set, so it
			// goes out with the new value.
			request.setNode(solution);
			request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			request.getSelectedKnowledgeSpace().setCollaborationName(collaboration);
			request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			// With createIfNotExist, the update may create the solution node if it is absent.
			// Notification is on and pre- and post-treatment are off for this call.
			request.setCreateIfNotExist(Boolean.TRUE);
			request.setNotification(new GJaxbNotification());
			request.getNotification().setActivateNotification(Boolean.TRUE);
			request.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
			request.getPreAndPostTreatment().setActivatePreAndPostTreatment(Boolean.FALSE);
			core.updateNode(request);

			// The caller gets back the node it passed in, now carrying processInstances.
			return solution;
		} catch (Exception e) {
			throw e;
		}
	}
}
