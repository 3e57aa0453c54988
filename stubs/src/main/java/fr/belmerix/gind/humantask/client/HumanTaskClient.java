// Stand-in for the platform's human task service: its SOAP client.
package fr.belmerix.gind.humantask.client;

import fr.belmerix.gind.humantask.FaultMessage;
import fr.belmerix.gind.humantask.GJaxbAddTaskASync;
import fr.belmerix.gind.humantask.GJaxbAddTaskASyncResponse;
import fr.belmerix.gind.humantask.GJaxbAddTaskSync;
import fr.belmerix.gind.humantask.GJaxbAddTaskSyncResponse;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbGetTaskResponse;
import fr.belmerix.gind.humantask.GJaxbRemoveTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.transport.protocols.soap.handler.AbstractSOAPClient;

public class HumanTaskClient extends AbstractSOAPClient implements Humantask {

	private HumanTaskClient(String endpointUrl) {
		super(NAMESPACE, endpointUrl);
	}

	public static Humantask createClient(String endpointUrl) throws Exception {
		return new HumanTaskClient(endpointUrl);
	}

	private <T extends AbstractJaxbObject> T call(String operation, Object request, Class<T> responseClass) throws FaultMessage {
		try {
			return this.invoke(operation, request, responseClass);
		} catch (Exception e) {
			throw new FaultMessage(operation + " failed at " + this.getEndpointUrl() + ": " + e.getMessage());
		}
	}

	@Override
	public GJaxbAddTaskSyncResponse addTaskSync(GJaxbAddTaskSync request) throws FaultMessage {
		return this.call("addTaskSync", request, GJaxbAddTaskSyncResponse.class);
	}

	@Override
	public GJaxbAddTaskASyncResponse addTaskASync(GJaxbAddTaskASync request) throws FaultMessage {
		return this.call("addTaskASync", request, GJaxbAddTaskASyncResponse.class);
	}

	@Override
	public GJaxbGetTaskResponse getTask(GJaxbGetTask request) throws FaultMessage {
		return this.call("getTask", request, GJaxbGetTaskResponse.class);
	}

	@Override
	public void updateTask(GJaxbUpdateTask request) throws FaultMessage {
		this.call("updateTask", request, null);
	}

	@Override
	public void removeTask(GJaxbRemoveTask request) throws FaultMessage {
		this.call("removeTask", request, null);
	}
}
