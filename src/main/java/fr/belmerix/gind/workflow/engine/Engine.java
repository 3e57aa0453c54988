package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.humantask.Humantask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The workflow engine: deploys process resources with the compiler of their kind and runs process instances.
 */
public class Engine {

	private final ProcessFactory processFactory = new ProcessFactory();

	private final NotificationManager notificationManager = new NotificationManager();

	/** The executions running, by deployed process. */
	private final Map<Process, List<Execution>> runningExecutions = new ConcurrentHashMap<>();

	private Humantask humanTaskApi = null;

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
