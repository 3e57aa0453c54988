/*
 * Marks the human-task entry bound to a workflow task node as started or done by writing
 * timestamps and a status onto the entry's node and sending it back to the HumanTask service.
 * started and done build property maps and pass them to update. update reads the deployed task id
 * stored on the node's model, fetches the task, overrides the properties, attaches the use-case
 * names and pushes the update. Failures are logged, not thrown, so the workflow keeps running.
 */
package fr.belmerix.gind.workflow.engine.prio.boundary;

import fr.belmerix.gind.commons.utils.date.LocalDateTimeHelper;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbGetTaskResponse;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.humantask.service.HumantaskSOAPImpl;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.prio.PrioUseCaseClock;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the HumanTask entry bound to a task node when the task starts and
 * when it ends.
 */
public final class TodoListEntries {

	private static final Logger LOG = LoggerFactory.getLogger(TodoListEntries.class.getName());

	private TodoListEntries() {
	}

	public static void started(Execution execution, Node taskNode) {
		update(execution, taskNode, Map.of("start", now(taskNode)));
	}

	public static void done(Execution execution, Node taskNode) {
		// Unlike started, which writes only "start", this writes "end" and sets "Achieved" to
		// DONE.
		update(execution, taskNode, Map.of("end", now(taskNode), "Achieved", "DONE"));
	}

	private static String now(Node taskNode) {
		// The time comes from the node's use-case clock rather than the system clock, formatted as
		// an ISO string.
		return LocalDateTimeHelper.isoString(PrioUseCaseClock.now(taskNode));
	}

	/** Applies the given property overrides on the task entry bound to the node. */
	public static void update(Execution execution, Node taskNode, Map<String, String> properties) {
		GJaxbNode model = taskNode.getModel();
		try {
			// A node without "mongoTaskId" user data has no entry, so no service client is created
			// and nothing is sent.
			Object deployedTaskId = model != null ? model.getUserData("mongoTaskId") : null;
			Humantask humantask = deployedTaskId != null ? humantask(execution) : null;
			if (humantask == null) {
				return;
			}
			GJaxbGetTask get = new GJaxbGetTask();
			get.setDeployedTaskId(deployedTaskId.toString());
			GJaxbGetTaskResponse resp = humantask.getTask(get);
			GJaxbTask task = resp != null ? resp.getTask() : null;
			if (task == null || task.getNode() == null) {
				return;
			}
			// Overrides apply to the freshly fetched task, so properties absent from the map are
			// sent back with the values just read.
			properties.forEach((name, value) -> GenericModelHelper.findProperty(name, task.getNode().getProperty(), true).setValue(value));
			GJaxbUpdateTask update = new GJaxbUpdateTask();
			update.setDeployedTaskId(deployedTaskId.toString());
			update.setTask(task);
			// When a use case is found, its first element is sent as the collaboration name and
			// its second as the knowledge-space name; otherwise the update carries neither.
			String[] useCase = PrioUseCaseClock.useCase(taskNode);
			if (useCase != null) {
				update.setCollaborationName(useCase[0]);
				update.setKnowledgeSpaceName(useCase[1]);
			}
			humantask.updateTask(update);
		} catch (Exception e) {
			LOG.warn("[TODO-LIST] {} : entry not updated", taskNode.getName(), e);
		}
	}

	static Humantask humantask(Execution execution) throws Exception {
		// In strict stand-alone mode the in-process implementation is used. Otherwise the address
		// comes from the "humantask" context entry, and a missing entry yields null, making update
		// a no-op.
		if (SPIWebServicePrimitives.strictStandAloneMode) {
			return (Humantask) LocalRegistry.getInstance().findWSImplementation(HumantaskSOAPImpl.class);
		}
		Object endpoint = execution.getContext().get("humantask");
		return endpoint != null ? HumanTaskClient.createClient(endpoint.toString()) : null;
	}
}
