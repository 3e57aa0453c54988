// Stand-in for the platform's human task service: its port type, the operations on to-do entries.
package fr.belmerix.gind.humantask;

/**
 * The to-do list: entries of tasks that people do.
 */
public interface Humantask {

	String NAMESPACE = "http://www.gind.belmerix.fr/humantask";

	/**
	 * Activates the entry (a new one when the task has no deployed id) and replies once it is achieved (DONE or
	 * ERROR) or ignored.
	 */
	GJaxbAddTaskSyncResponse addTaskSync(GJaxbAddTaskSync request) throws FaultMessage;

	/**
	 * Adds an entry without waiting.
	 */
	GJaxbAddTaskASyncResponse addTaskASync(GJaxbAddTaskASync request) throws FaultMessage;

	GJaxbGetTaskResponse getTask(GJaxbGetTask request) throws FaultMessage;

	void updateTask(GJaxbUpdateTask request) throws FaultMessage;

	void removeTask(GJaxbRemoveTask request) throws FaultMessage;
}
