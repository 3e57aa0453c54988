/*
 * Packages a process model together with its surrounding project data and sends the resulting
 * archive to a dispatcher for deployment. deployProcess first calls extractSingleProcess, which
 * fetches the process and renames it with collaboration and knowledge space suffixes. It then
 * calls findWorldModels, which gathers the project node, partner concepts and objective concepts
 * through getProjectByNameInCollaboration and extraction. Each model is marshalled to
 * pretty-printed XML, WSDL files listed on Good nodes are downloaded, and everything is zipped in
 * memory and passed to dispatcher.deploy. All methods are static and share no state.
 */
package fr.belmerix.gind.workflow.engine.prio.utils;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbProcessToDeploy;
import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.commons.utils.io.zip.InputZip;
import fr.belmerix.gind.commons.utils.io.zip.ZipUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.gov.core.util.query.QueryStructure;
import fr.belmerix.gind.gov.models.util.ExtractHelper;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceByNameInCollaboration;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.ProcessDeductionHelper;
import fr.belmerix.gind.workflow.engine.prio.deployer.dispatch.DispatcherManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * Stateless utility class; every method receives the remote services it calls as arguments.
 */
public class ProcessHelper {

	/**
	 * Every zip entry sits under a folder named after the renamed process model, so the archive
	 * holds one top-level directory. Any failure in extraction, marshalling, download or dispatch
	 * propagates as an exception and nothing is deployed.
	 */
	public static GJaxbDeployResult deployProcess(DispatcherManager dispatcher, SystemGov systemGov, ModelsGov modelsGov, String collaborationName, String knowledgeSpaceName, GJaxbProcessToDeploy sampledProcess) throws Exception {
		// Extract process
		GJaxbGenericModel model = ProcessHelper.extractSingleProcess(modelsGov, collaborationName, knowledgeSpaceName, sampledProcess.getProcessId(), sampledProcess.getProcessName());

		// Entries are added in a fixed order: the process model, project.xml, the objectives
		// model, the partners model, then any WSDLs.
		List<InputZip> zips = new ArrayList<InputZip>();
		// Process model zip
		zips.add(new InputZip(model.getName() + "/" + model.getPackage().trim() + ".prio", //
				new ByteArrayInputStream(XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(model)).getBytes())));

		// World model
		Map<String, GJaxbGenericModel> rscs = ProcessHelper.findWorldModels(systemGov, modelsGov, collaborationName, knowledgeSpaceName);

		// Project concept model zip
		Document docProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get("project"));
		// The "project" key is always filled by findWorldModels, so this entry is written on every
		// deployment.
		zips.add(new InputZip(model.getName() + "/" + "project.xml", //
				new ByteArrayInputStream(XMLPrettyPrinter.print(docProjects).getBytes())));

		// findWorldModels always puts this key, so this test skips the entry only when the
		// extracted model itself is null.
		if (rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME)) != null) {
			// Risks zip
			Document riskProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME)));
			zips.add(new InputZip(model.getName() + "/" + RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME) + ".xml", //
					new ByteArrayInputStream(XMLPrettyPrinter.print(riskProjects).getBytes())));
		}

		// The same holds here: the partners entry and its WSDLs are skipped only when the merged
		// partners model is null.
		if (rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME)) != null) {
			// Functions zip
			Document functionsProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME)));
			zips.add(new InputZip(model.getName() + "/" + RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME) + ".xml", //
					new ByteArrayInputStream(XMLPrettyPrinter.print(functionsProjects).getBytes())));

			// The label lets a node with a blank wsdl property be skipped with continue, without
			// adding anything to the archive.
			_loop_node: for (GJaxbNode node : rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME)).getNode()) {
				// Only Good nodes are checked for WSDLs; Function, Community, Person and Role
				// nodes in the same model are ignored here.
				if (node.getType().equals(GenericModelHelper.collab("Good"))) {
					// Functions' WSDL handling
					if (GenericModelHelper.findProperty("wsdl", node.getProperty()) != null) {
						String wsdlPath = GenericModelHelper.findProperty("wsdl", node.getProperty()).getValue();
						if (wsdlPath == null || wsdlPath.isEmpty()) {
							continue _loop_node;
						} else {
							// The file name is the text after the last slash, e.g. "a/b/svc.wsdl"
							// gives lastIndexOf 3, plus 1 is 4, so "svc.wsdl". A path with no
							// slash gives -1 + 1 = 0, so the whole path is used.
							String wsdlName = wsdlPath.substring(wsdlPath.lastIndexOf("/") + "/".length());
							// A null or empty download result adds no entry and raises no error,
							// so a missing WSDL is silently left out.
							String wsdlBuffer = RIOConstant._download(collaborationName, wsdlPath);
							if (wsdlBuffer != null && !wsdlBuffer.isEmpty()) {
								// The node id in the path keeps WSDLs with the same file name from
								// different goods in separate entries.
								zips.add(new InputZip(model.getName() + "/" + "wsdls" + "/" + "goods" + "/" + node.getId() + "/" + wsdlName, //
										new ByteArrayInputStream(wsdlBuffer.getBytes())));
							}
						}
					}
				}
			}
		}

		// The complete archive is built in memory before the remote call, so its size is limited
		// by the heap.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ZipUtil.zip(output, zips.toArray(new InputZip[zips.size()]));

		// Remote call
		return dispatcher.deploy(output, null, collaborationName, knowledgeSpaceName);
	}

	/**
	 * Returns three models keyed by "project" and by the regex-friendly partners and objectives
	 * package names; deployProcess reads them back using the same keys.
	 */
	public static Map<String, GJaxbGenericModel> findWorldModels(SystemGov systemGov, ModelsGov modelsGov, String collaborationName, String knowledgeSpaceName) throws Exception {
		Map<String, GJaxbGenericModel> rscs = new HashMap<>();
		// The catch only rethrows the same exception, so callers see any service failure
		// unchanged.
		try {
			// Search for the root project
			GJaxbNode project = getProjectByNameInCollaboration(systemGov, knowledgeSpaceName, collaborationName);

			// Concept types extracted for the partners model.
			List<QName> functionsConceptModel = Arrays.asList(new QName[] { //
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Function"), //
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Community"), //
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Person"), //
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Good"), //
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Role")//
			});
			// No relation types are requested for partners, so the query built in extraction has
			// no relation part for them.
			List<QName> functionsRelationModel = Arrays.asList(new QName[] {//
			});
			List<QName> risksConceptModel = Arrays.asList(new QName[] { //
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Potentiality"), //
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Potential"), //
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Objective"), //
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Actuality"), //
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Procedure")//
			});
			// Objectives are extracted with two relation types, so their edges come back along
			// with their nodes.
			List<QName> risksRelationModel = Arrays.asList(new QName[] {//
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Concerns"), //
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Treated_By")//
			});

			// The project model wraps the single knowledge space node and has no edges.
			GJaxbGenericModel projectModel = new GJaxbGenericModel();
			projectModel.getNode().add(project);

			// Functions active
			GJaxbExtractSyncModelResponse extractActiveFunctionsResp = extraction(modelsGov, collaborationName, knowledgeSpaceName, functionsConceptModel, functionsRelationModel, Arrays.asList(GJaxbStatusType.ACTIVE), null, null);
			// Functions freeze
			GJaxbExtractSyncModelResponse extractFreezeFunctionsResp = extraction(modelsGov, collaborationName, knowledgeSpaceName, functionsConceptModel, functionsRelationModel, Arrays.asList(GJaxbStatusType.FREEZE), null, null);

			// Active and frozen results are fetched separately and merged here, nodes first and
			// then edges.
			GJaxbGenericModel allFunctionsModel = new GJaxbGenericModel();
			allFunctionsModel.getNode().addAll(extractActiveFunctionsResp.getGenericModel().getNode());
			allFunctionsModel.getNode().addAll(extractFreezeFunctionsResp.getGenericModel().getNode());
			allFunctionsModel.getEdge().addAll(extractActiveFunctionsResp.getGenericModel().getEdge());
			allFunctionsModel.getEdge().addAll(extractFreezeFunctionsResp.getGenericModel().getEdge());

			// Duplicates are removed after the merge so that an element returned by both queries
			// appears once in the partners XML.
			GenericModelHelper.deleteDuplicateNodes(allFunctionsModel.getNode());
			GenericModelHelper.deleteDuplicateEdges(allFunctionsModel.getEdge());

			// Risks
			GJaxbExtractSyncModelResponse extractRisksResp = extraction(modelsGov, collaborationName, knowledgeSpaceName, risksConceptModel, risksRelationModel, Arrays.asList(GJaxbStatusType.ACTIVE), null, null);

			// Objectives are fetched with ACTIVE status only, unlike partners, which also include
			// FREEZE.
			rscs.put("project", projectModel);
			rscs.put(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME), allFunctionsModel);
			rscs.put(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME), extractRisksResp.getGenericModel());
			return rscs;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The node describing the knowledge space itself serves as the project node, so the project
	 * must carry the same name as the knowledge space.
	 */
	public static GJaxbNode getProjectByNameInCollaboration(SystemGov systemGov, String knowledgeSpaceName, String collaborationName) throws Exception {
		GJaxbGetKnowledgeSpaceByNameInCollaboration req = new GJaxbGetKnowledgeSpaceByNameInCollaboration();
		req.setKnowledgeSpaceName(knowledgeSpaceName); // the project name MUST be the knowledgeSpace name
		req.setCollaborationName(collaborationName);
		return systemGov.getKnowledgeSpaceByNameInCollaboration(req).getNode();
	}

	/**
	 * Sends one synchronous extraction request to the models service. exclusionStatus and labels
	 * may be null; both callers in this class pass null for them.
	 */
	public static GJaxbExtractSyncModelResponse extraction(ModelsGov modelsGov, String collaborationName, String knowledgeSpaceName, List<QName> conceptTypes, List<QName> relationTypes, //
			List<GJaxbStatusType> status, List<GJaxbStatusType> exclusionStatus, List<String> labels) throws Exception {
		// Extract model request
		GJaxbExtractSyncModel extractReq = new GJaxbExtractSyncModel();
		// The selected knowledge space is set here and the same names are also passed into the
		// query builder below.
		extractReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		extractReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		extractReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		extractReq.setExtractionQuery(new GJaxbExtractSyncModel.ExtractionQuery());

		// Builds a minimal meta-model containing only the requested concept and relation types,
		// wrapping each QName in its own concept or relation entry.
		GJaxbEffectiveMetaModel effMetaModel = new GJaxbEffectiveMetaModel();
		conceptTypes.stream().forEach(t -> {
			GJaxbEffectiveConceptType c = new GJaxbEffectiveConceptType();
			c.setType(t);
			effMetaModel.getEffectiveConcept().add(c);
		});
		relationTypes.stream().forEach(t -> {
			GJaxbRelation r = new GJaxbRelation();
			r.setType(t);
			effMetaModel.getRelation().add(r);
		});

		// The per-type queries built from the meta-model are combined with a union, so the
		// response holds elements of any listed type.
		extractReq.getExtractionQuery()
				.setQuery(QueryStructure.union(ExtractHelper.getInstance().createModelExtractionQueryFromMetaModelByType(//
						effMetaModel, collaborationName, knowledgeSpaceName, status, exclusionStatus, labels)));
		// Labels, when present, are passed both to the query builder and to the request itself.
		if (labels != null && !labels.isEmpty()) {
			extractReq.getLabel().addAll(labels);
		}
		return modelsGov.extractSyncModel(extractReq);
	}

	/**
	 * Example: process "Order" in collaboration "Sales" and knowledge space "Main" becomes
	 * "Order__c_Sales__k_Main", provided toRegexFriendlyName leaves those names unchanged. A null
	 * collaboration or knowledge space name leaves out its suffix and its property.
	 */
	public static GJaxbGenericModel extractSingleProcess(ModelsGov modelsGov, String collaborationName, String knowledgeSpaceName, String processId, String processName) throws Exception {
		GJaxbGenericModel model = ProcessDeductionHelper.getInstance().extractProcess(modelsGov, processId, //
				new QName("http://fr.belmerix.gind/collaborative-model/process", PluginCollaborativeModel.PROCESS_PACKAGE_NAME), //
				collaborationName, knowledgeSpaceName);
		String modelName = RegExpHelper.toRegexFriendlyName(processName);

		// Append the collaborationName and the knowledgeName where to find the
		// project model
		if (collaborationName != null) {
			// The suffixes make the same process deployed from different collaborations or
			// knowledge spaces produce distinct model and folder names.
			modelName = modelName + "__c_" + RegExpHelper.toRegexFriendlyName(collaborationName);
		}
		if (knowledgeSpaceName != null) {
			modelName = modelName + "__k_" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName);
		}

		model.setName(modelName);
		// The lower-cased package name becomes the .prio file name used by deployProcess.
		model.setPackage(PluginCollaborativeModel.PROCESS_PACKAGE_NAME.toLowerCase());
		// Global properties are created only when absent, so properties already on the extracted
		// model are kept.
		if (!model.isSetGlobalProperties()) {
			model.setGlobalProperties(new GJaxbGenericModel.GlobalProperties());
		}
		if (collaborationName != null) {
			// The same regex-friendly names used in the suffixes are also stored as global
			// properties on the model.
			model.getGlobalProperties().getProperty().add(GenericModelHelper.createProperty("collaborationName", RegExpHelper.toRegexFriendlyName((collaborationName))));
		}
		if (knowledgeSpaceName != null) {
			model.getGlobalProperties().getProperty().add(GenericModelHelper.createProperty("knowledgeSpaceName", RegExpHelper.toRegexFriendlyName((knowledgeSpaceName))));
		}

		return model;
	}

}
