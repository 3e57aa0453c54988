// Stand-in for the platform's process monitoring: sends each SOAP message of a process instance to the monitoring as an exchange.
package fr.belmerix.gind.monitoring.interceptor;

import fr.belmerix.gind.eventcommonsdata.GJaxbDirectionType;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.eventcommonsdata.GJaxbServiceInformation;
import fr.belmerix.gind.eventcommonsdata.ObjectFactory;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import jakarta.xml.bind.JAXBElement;

import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

/**
 * One exchange per request and its response or fault: the request opens it (IN), the response (OUT) or fault
 * (FAULT) updates it. Its context is the monitoring context of the call (processInstanceId, executionInstanceId,
 * service, endpoint, address, taskId, taskName, processStatus, and the scratch map "map").
 */
public class SOAPMonitoringInterceptor implements SOAPInterceptor {

	/** The SOAP header entry holding the JSON node of the current user. */
	public static final QName CURRENT_USER = new QName("http://fr.belmerix.gind/", "currentUser");

	private final ProcessMonitoringItf client;

	public SOAPMonitoringInterceptor(ProcessMonitoringItf client) {
		this.client = client;
	}

	public static GJaxbExchange createExchange(String processName, String topExecutionName, String exchangeId, QName serviceQName, String endpointName,
			JAXBElement<String> endpointAddress, GJaxbProcessStatusType status, String taskName, String taskId, GJaxbPatternType pattern,
			GJaxbDirectionType direction, String content, String collaborationName, String knowledgeSpaceName) {
		GJaxbExchange exchange = new GJaxbExchange();
		exchange.setExchangeId(exchangeId);
		exchange.setProcessName(processName);
		exchange.setTopExecutionName(topExecutionName);
		GJaxbServiceInformation service = new GJaxbServiceInformation();
		service.setServiceQName(serviceQName);
		service.setEndpointName(endpointName);
		service.setEndpointAddress(endpointAddress);
		exchange.setServiceInformation(service);
		exchange.setStatus(status);
		exchange.setTaskName(taskName);
		exchange.setTaskId(taskId);
		exchange.setPattern(pattern);
		exchange.setDirection(direction);
		exchange.setContent(content);
		exchange.setCollaborationName(collaborationName);
		exchange.setKnowledgeSpaceName(knowledgeSpaceName);
		return exchange;
	}

	@Override
	public void handleRequest(String envelope, Map<String, Object> context, SOAPHeader header) throws Exception {
		this.send(envelope, context, header, GJaxbDirectionType.IN);
	}

	@Override
	public void handleResponse(String envelope, Map<String, Object> context, SOAPHeader header) throws Exception {
		this.send(envelope, context, header, GJaxbDirectionType.OUT);
	}

	@Override
	public void handleFault(String envelope, Map<String, Object> context, SOAPHeader header) throws Exception {
		this.send(envelope, context, header, GJaxbDirectionType.FAULT);
	}

	@SuppressWarnings("unchecked")
	private void send(String envelope, Map<String, Object> context, SOAPHeader header, GJaxbDirectionType direction) throws Exception {
		if (this.client == null) {
			return;
		}
		Map<String, Object> scratch = (Map<String, Object>) context.get("map");
		String exchangeId = scratch == null ? UUID.randomUUID().toString()
				: (String) scratch.computeIfAbsent("exchangeId", k -> UUID.randomUUID().toString());
		Object service = context.get("service");
		GJaxbProcessStatusType status = direction == GJaxbDirectionType.FAULT ? GJaxbProcessStatusType.CRASHED
				: (GJaxbProcessStatusType) context.getOrDefault("processStatus", GJaxbProcessStatusType.RUNNING);
		String[] useCase = useCase(header);
		GJaxbUpdateExchange update = new GJaxbUpdateExchange();
		update.setExchange(createExchange(string(context.get("processInstanceId")), string(context.get("executionInstanceId")), exchangeId,
				service instanceof QName q ? q : service == null ? null : QName.valueOf(service.toString()), string(context.get("endpoint")),
				new ObjectFactory().createGJaxbServiceInformationEndpointAddress(string(context.get("address"))), status,
				string(context.get("taskName")), string(context.get("taskId")), GJaxbPatternType.IN_OUT, direction, envelope, useCase[0], useCase[1]));
		update.setCreateIfNotExist(true);
		this.client.updateExchange(update);
	}

	/**
	 * @return the collaboration and knowledge space of the current user of the header, or nulls
	 */
	private static String[] useCase(SOAPHeader header) throws Exception {
		Object json = header == null ? null : header.getHeaders().get(CURRENT_USER);
		if (json == null) {
			return new String[2];
		}
		GJaxbNode user = JSONJAXBContext.getInstance().unmarshall(json.toString(), GJaxbNode.class);
		GJaxbProperty collaboration = GenericModelHelper.findProperty("currentCollaborationName", user.getProperty());
		GJaxbProperty knowledgeSpace = GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getProperty());
		return new String[] { collaboration == null ? null : collaboration.getValue(), knowledgeSpace == null ? null : knowledgeSpace.getValue() };
	}

	private static String string(Object o) {
		return o == null ? null : o.toString();
	}
}
