package fr.belmerix.gind.workflow.engine.prio.boundary;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishMode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Releases the expected twins ({@link #EXPECTED_FREEZE} nodes) of objectives
 * once the outgoing conditional flows of a gateway have been evaluated.
 * <ul>
 * <li>{@link #onConditionsEvaluated(Execution, Node, Map)} registers the flows
 * which are not followed into the {@link ObjectiveTaskGraph} as dead flows and
 * notifies its listener when new tasks are skipped; without a listener, every
 * followed flow is handed to
 * {@link #releaseIfOtherwise(Execution, Node, Transition)};</li>
 * <li>{@link #releaseIfOtherwise(Execution, Node, Transition)} releases the
 * expected twins of the objectives listed on a followed otherwise flow.</li>
 * </ul>
 * The work towards the governance is done asynchronously on a single daemon
 * thread.
 */
public final class OtherwiseFlowObjectiveRelease {

	private static final Logger LOG = LoggerFactory.getLogger(OtherwiseFlowObjectiveRelease.class.getName());

	private static final String EXPECTED_FREEZE = "EXPECTED_FREEZE";

	/**
	 * One daemon thread runs the submitted tasks one at a time in submission order, and it does
	 * not keep the JVM alive, so tasks still queued at shutdown are dropped.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "otherwise-flow-objective-release");
		t.setDaemon(true);
		return t;
	});

	private OtherwiseFlowObjectiveRelease() {
	}

	/**
	 * Called once the conditions of the outgoing conditional flows of
	 * {@code currentNode} have been evaluated. The flows which are not followed
	 * are registered as dead flows of the process instance. If a skipped tasks
	 * listener is registered, it is notified (asynchronously) when new tasks
	 * became skipped; otherwise each followed flow is passed to
	 * {@link #releaseIfOtherwise(Execution, Node, Transition)}.
	 */
	public static void onConditionsEvaluated(Execution execution, Node currentNode, Map<Transition, Boolean> results) {

		List<Transition> dead = new ArrayList<>();
		results.forEach((t, followed) -> {
			if (!followed) {
				dead.add(t);
			}
		});

		// The process name serves as the process instance id. It is null when the node has no
		// process.
		String processInstanceId = (currentNode.getProcess() != null) ? currentNode.getProcess().getName() : null;

		// register the dead paths
		boolean newSkipped = ObjectiveTaskGraph.registerDeadFlows(processInstanceId, dead);

		ObjectiveTaskGraph.SkippedTasksListener listener = ObjectiveTaskGraph.getListener();
		// Without a listener, followed flows go to the otherwise release. With a listener, that
		// release is never reached from here.
		if (listener == null) {
			results.forEach((t, followed) -> {
				if (followed) {
					releaseIfOtherwise(execution, currentNode, t);
				}
			});
			return;
		}

		if (!newSkipped) {
			return;
		}

		// Collaboration and knowledge space are resolved on the calling thread. Only the captured
		// values reach the task.
		String[] collabAndKs = SequenceFlowConditionEvaluator.resolveCollaborationAndKnowledgeSpace(currentNode);
		final String sourceName = currentNode.getName();
		EXECUTOR.submit(() -> {
			try {
				listener.onTasksSkipped(processInstanceId, collabAndKs[0], collabAndKs[1]);
			} catch (Exception e) {
				LOG.warn("[OTHERWISE-RELEASE] {} : release of the objectives after the skipped tasks failed", sourceName, e);
			}
		});

	}

	/**
	 * Called when a conditional flow is followed. If it is an "otherwise" flow,
	 * release (asynchronously) the expected twins of the objectives listed in its
	 * "releasesObjectives" property.
	 */
	public static void releaseIfOtherwise(Execution execution, Node currentNode, Transition followed) {
		// Only followed flows whose model is an edge with an id ending in "__otherwise" release
		// objectives. Any other flow returns without effect.
		if (!(followed.getModel() instanceof GJaxbEdge edge) || edge.getId() == null || !edge.getId().endsWith("__otherwise")) {
			return;
		}

		GJaxbProperty released = GenericModelHelper.findProperty("releasesObjectives", edge.getProperty());
		if (released == null || released.getValue() == null || released.getValue().isBlank()) {
			return;
		}

		String[] collabAndKs = SequenceFlowConditionEvaluator.resolveCollaborationAndKnowledgeSpace(currentNode);
		Object governance = (execution.getContext() != null) ? execution.getContext().get("governance") : null;
		if (collabAndKs[0] == null || collabAndKs[1] == null || governance == null) {
			LOG.warn("[OTHERWISE-RELEASE] {} : no governance or knowledge space, objectives not released", currentNode.getName());
			return;
		}

		String processInstanceId = (currentNode.getProcess() != null) ? currentNode.getProcess().getName() : null;
		String releasedObjectives = released.getValue();
		final String sourceName = currentNode.getName();

		// the governance calls run off the calling thread
		EXECUTOR.submit(() -> {
			try {
				release(governance.toString(), collabAndKs[0], collabAndKs[1], processInstanceId, releasedObjectives, sourceName);
			} catch (Exception e) {
				LOG.warn("[OTHERWISE-RELEASE] {} : release failed", sourceName, e);
			}
		});
	}

	/**
	 * For each released objective of the otherwise flow :
	 * <ol>
	 * <li>find its expected twin and the action plans / potentialities it treats
	 * or prevents;</li>
	 * <li>keep out of the generic model those still treated or prevented by
	 * another objective;</li>
	 * <li>unpublish what remains of the generic model.</li>
	 * </ol>
	 */
	private static void release(String governance, String collaborationName, String knowledgeSpaceName, String processInstanceId, String releasedObjectives, String sourceName) throws Exception {
		// Every "/gov" in the address is replaced. A base ending in "/gov" ends in "/GovCore" here
		// and "/GovModels" below.
		CoreGov core = CoreGovClient.createClient(governance.replace("/gov", "/GovCore"));
		ModelsGov models = ModelsGovClient.createClient(governance.replace("/gov", "/GovModels"));
		
		// Expected twin ids end with "##" + objective id + "_c__" + converted collaboration +
		// "_k__" + converted knowledge space.
		String suffix = "_c__" + RegExpHelper.toRegexFriendlyName(collaborationName) + "_k__" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName);
		// The property holds a JSON array of arrays, one inner array per objective. Malformed JSON
		// throws, which skips every objective and is only logged by the caller.
		JSONArray objectives = new JSONArray(releasedObjectives);
		for (int i = 0; i < objectives.length(); i++) {
			List<GJaxbProperty> objectiveProperties = GenericModelHelper.convertJSONArrayToPropertyList(objectives.getJSONArray(i));

			GJaxbProperty objectiveId = GenericModelHelper.findProperty("id", objectiveProperties);
			// Objectives without an id are skipped silently.
			if (objectiveId != null && objectiveId.getValue() != null) {

				String objQuery = "match (o:" + EXPECTED_FREEZE + ":" + Neo4JReqConstant.collab("Objective")  + ") where o.modelNodeId ends with '" + escapeCypherString("##" + objectiveId.getValue() + suffix) + "'"
						+ " match (o)-[r:" + Neo4JReqConstant.collab("Treats") + "|" + Neo4JReqConstant.collab("Prevents") + "]->(ap) return distinct o, ap, r";

				GJaxbGenericModel objModel = CoreGovClient.singleQuery(core, objQuery, collaborationName, knowledgeSpaceName);
				if (objModel != null && !objModel.getNode().isEmpty()) {
					// 'objective' correspond to 'o' of the query, it must be unpublished, there
					// should not be a node "Objective" in the treated if nothing else
					GJaxbNode objective = objModel.getNode().stream().filter(n -> GenericModelHelper.collab("Objective").equals(n.getType())).findFirst().orElse(objModel.getNode().get(0));
					// Iterating over a copy lets nodes be removed from objModel inside the loop.
					List<GJaxbNode> treated = new ArrayList<>(objModel.getNode());
					treated.remove(objective);
					for (GJaxbNode actOrPot : treated) {
						String actQuery = "match (ap:" + EXPECTED_FREEZE + " { modelNodeId: '" + escapeCypherString(Neo4JId.createIdUsingCollaboration(actOrPot.getId(), collaborationName, knowledgeSpaceName)) + "' })<-["
								+ "r:" + Neo4JReqConstant.collab("Treats") + "|" + Neo4JReqConstant.collab("Prevents") + "]-(o:" + Neo4JReqConstant.collab("Objective") + ") return distinct o";
						GJaxbGenericModel actModel = CoreGovClient.singleQuery(core, actQuery, collaborationName, knowledgeSpaceName);
						// another objective still treats 'actOrPot', remove it from the
						// generic model, it should not be unpublished
						if (actModel != null && actModel.getNode().size() > 1) {
							objModel.getNode().remove(actOrPot);
						}
					}

					// prepare the unpublishing of what remains of the generic model
					GJaxbUnpublishSyncModel unpublish = new GJaxbUnpublishSyncModel();
					unpublish.setGenericModel(objModel);
					unpublish.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
					unpublish.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
					unpublish.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
					GJaxbPublishOptions options = new GJaxbPublishOptions();
					options.setPublishMode(GJaxbPublishMode.COMPLETE_TRANSACTION);
					options.setNotification(new GJaxbNotification());
					options.getNotification().setActivateNotification(true);
					options.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
					options.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
					if (processInstanceId != null) {
						options.getLabel().add(processInstanceId);
					}
					// The labels are the process instance id when present, then "instance", then
					// the solution id when one is found.
					options.getLabel().add("instance");

					String solutionId = solutionIdOf(objective.getId());
					if(solutionId != null) {
						options.getLabel().add(solutionId);
					}
					unpublish.setPublishOptions(options);

					models.unpublishSyncModel(unpublish);

					// Only the nodes left after the removals were unpublished.
					LOG.info("[OTHERWISE-RELEASE] {} : otherwise flow followed, expected twin released: {}", sourceName, objModel.getNode().stream().map(n -> "'" + GenericModelHelper.getName(n) + "'").toList());
				} else {
					LOG.debug("[OTHERWISE-RELEASE] {} : no expected twin left for objective {}", sourceName, objectiveId.getValue());
				}
			}

		}
	}

	// escapes a value placed inside a single quoted Cypher string literal
	private static String escapeCypherString(String value) {
		// A null value stays null.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the added backslashes are not
		// doubled again. For example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	// the solution id is the second "##" separated part of an expected objective
	// id made of at least three parts
	static String solutionIdOf(String expectedObjectiveId) {
		// "a##s1##b" gives "s1", while "a##b" and null give null.
		if (expectedObjectiveId == null) {
			return null;
		}
		String[] parts = expectedObjectiveId.split("##");
		return (parts.length >= 3) ? parts[1] : null;
	}

}
