// Stand-in for the platform's human task service: its implementation, with the to-do entries in memory.
package fr.belmerix.gind.humantask.service;

import fr.belmerix.gind.humantask.GJaxbAddTaskASync;
import fr.belmerix.gind.humantask.GJaxbAddTaskASyncResponse;
import fr.belmerix.gind.humantask.GJaxbAddTaskSync;
import fr.belmerix.gind.humantask.GJaxbAddTaskSyncResponse;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbGetTaskResponse;
import fr.belmerix.gind.humantask.GJaxbRemoveTask;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The to-do entries, by deployed task id. An entry added synchronously is answered when an update marks it
 * Achieved (DONE or ERROR) or Ignored.
 */
public class HumantaskSOAPImpl implements Humantask {

	private static final Logger LOG = LoggerFactory.getLogger(HumantaskSOAPImpl.class);

	private final Map<String, GJaxbTask> tasks = new ConcurrentHashMap<>();

	private final Map<String, CompletableFuture<GJaxbTask>> waiting = new ConcurrentHashMap<>();

	@Override
	public GJaxbAddTaskSyncResponse addTaskSync(GJaxbAddTaskSync request) {
		GJaxbTask task = this.store(request.getTask());
		CompletableFuture<GJaxbTask> achieved = new CompletableFuture<>();
		this.waiting.put(task.getDeployedTaskId(), achieved);
		LOG.info("to-do entry {} '{}' is active: it waits to be achieved", task.getDeployedTaskId(), name(task));
		GJaxbAddTaskSyncResponse response = new GJaxbAddTaskSyncResponse();
		response.setResponse(new GJaxbAddTaskSyncResponse.Response());
		response.getResponse().setTask(achieved.join());
		return response;
	}

	@Override
	public GJaxbAddTaskASyncResponse addTaskASync(GJaxbAddTaskASync request) {
		GJaxbTask task = this.store(request.getTask());
		LOG.info("to-do entry {} '{}' added", task.getDeployedTaskId(), name(task));
		GJaxbAddTaskASyncResponse response = new GJaxbAddTaskASyncResponse();
		response.setDeployedTaskId(task.getDeployedTaskId());
		return response;
	}

	@Override
	public GJaxbGetTaskResponse getTask(GJaxbGetTask request) {
		GJaxbGetTaskResponse response = new GJaxbGetTaskResponse();
		response.setTask(this.tasks.get(request.getDeployedTaskId()));
		return response;
	}

	@Override
	public void updateTask(GJaxbUpdateTask request) {
		GJaxbTask task = request.getTask();
		task.setDeployedTaskId(request.getDeployedTaskId());
		this.store(task);
		LOG.info("to-do entry {} '{}' updated", task.getDeployedTaskId(), name(task));
		if (isFinished(task)) {
			CompletableFuture<GJaxbTask> achieved = this.waiting.remove(task.getDeployedTaskId());
			if (achieved != null) {
				achieved.complete(task);
			}
		}
	}

	@Override
	public void removeTask(GJaxbRemoveTask request) {
		this.tasks.remove(request.getId());
		CompletableFuture<GJaxbTask> achieved = this.waiting.remove(request.getId());
		if (achieved != null) {
			achieved.complete(null);
		}
		LOG.info("to-do entry {} removed", request.getId());
	}

	/**
	 * Keeps the task under its deployed id, given one when it has none.
	 */
	private GJaxbTask store(GJaxbTask task) {
		if (task.getDeployedTaskId() == null) {
			task.setDeployedTaskId(UUID.randomUUID().toString());
		}
		this.tasks.put(task.getDeployedTaskId(), task);
		return task;
	}

	private static boolean isFinished(GJaxbTask task) {
		if (task.getNode() == null) {
			return false;
		}
		GJaxbProperty achieved = GenericModelHelper.findProperty("Achieved", task.getNode().getProperty());
		GJaxbProperty ignored = GenericModelHelper.findProperty("Ignored", task.getNode().getProperty());
		return (achieved != null && ("DONE".equals(achieved.getValue()) || "ERROR".equals(achieved.getValue())))
				|| (ignored != null && "true".equals(ignored.getValue()));
	}

	private static String name(GJaxbTask task) {
		return task.getNode() == null ? null : GenericModelHelper.getName(task.getNode());
	}
}
