// Stand-in for the services the plug-in calls (governance, human task, monitoring, notifications, websocket, function services, cockpit): one HTTP server on loopback.
package fr.belmerix.gind.standin;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeRequest;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.humantask.GJaxbAddTaskASync;
import fr.belmerix.gind.humantask.GJaxbAddTaskSync;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbRemoveTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.service.HumantaskSOAPImpl;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Serves, on a loopback port given as first argument, the services a process instance calls, each route printing
 * what it receives. The further arguments are generic model files published into the governance at start, each
 * into the collaboration and knowledge space its global properties name.
 * <ul>
 * <li>/GovCore, /GovModels: the governance (SOAP), on an embedded Neo4j graph;</li>
 * <li>/humantask: the to-do list (SOAP), entries in memory;</li>
 * <li>/monitoring: updateExchange (SOAP), exchanges kept by id;</li>
 * <li>/notifications: a WS-Notification consumer, the messages kept;</li>
 * <li>/websocket: getResult of the websocket command service (SOAP);</li>
 * <li>/functions/*: the services of computer tasks, each replying with the payload it got;</li>
 * <li>/r-ioga/generic-application/models/synchronize: the collaboration cockpit (JSON): publishes the model of the
 * request into the governance.</li>
 * </ul>
 */
public class StandInServer {

	private static final Logger LOG = LoggerFactory.getLogger(StandInServer.class);

	/** Handles the payload of a SOAP request; returns the payload of the reply, or null for an empty one. */
	private interface SOAPOperation {
		Object handle(Object request, Document payload, HttpExchange exchange) throws Exception;
	}

	private final HumantaskSOAPImpl humantask = new HumantaskSOAPImpl();

	private Governance governance = null;

	private final Map<String, GJaxbExchange> exchanges = new ConcurrentHashMap<>();

	private final List<Document> notifications = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		StandInServer standIn = new StandInServer();
		standIn.start(port);
		for (int i = 1; i < args.length; i++) {
			GJaxbGenericModel model = XMLJAXBContext.getInstance().unmarshallDocument(new File(args[i]).toURI().toURL(), GJaxbGenericModel.class);
			GJaxbSelectedKnowledgeSpace space = new GJaxbSelectedKnowledgeSpace();
			space.setCollaborationName(GenericModelHelper.findProperty("collaborationName", model.getGlobalProperties().getProperty()).getValue());
			space.setKnowledgeName(GenericModelHelper.findProperty("knowledgeSpaceName", model.getGlobalProperties().getProperty()).getValue());
			standIn.governance.publish(model, space, null);
		}
		LOG.info("stand-in server listening on http://localhost:{} (governance: http://localhost:{}/gov)", port, port);
	}

	public HttpServer start(int port) throws Exception {
		this.governance = new Governance();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// a human task's reply waits for a person: one thread per request
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/GovCore", e -> soap(e, this::governanceCore));
		server.createContext("/GovModels", e -> soap(e, this::governanceModels));
		server.createContext("/humantask", e -> soap(e, this::humantask));
		server.createContext("/monitoring", e -> soap(e, this::monitoring));
		server.createContext("/notifications", e -> soap(e, (request, payload, exchange) -> {
			LOG.info("[notifications] {}", XMLPrettyPrinter.print(payload));
			this.notifications.add(payload);
			return null;
		}));
		server.createContext("/websocket", e -> soap(e, (request, payload, exchange) -> {
			GJaxbGetResult result = (GJaxbGetResult) request;
			LOG.info("[websocket] getResult for {}: {}", result.getWebsocketId(), result.getJsonResult());
			return null;
		}));
		server.createContext("/functions/", e -> soap(e, (request, payload, exchange) -> {
			LOG.info("[functions] {} SOAPAction {}: {}", exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("SOAPAction"),
					XMLPrettyPrinter.print(payload));
			return payload;
		}));
		server.createContext("/r-ioga/generic-application/models/synchronize", e -> {
			String json = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			LOG.info("[cockpit] synchronize {}", json);
			try {
				GJaxbSynchronizeRequest request = JSONJAXBContext.getInstance().unmarshall(json, GJaxbSynchronizeRequest.class);
				if (request.isPublish()) {
					this.governance.publish(JSONJAXBContext.getInstance().unmarshall(request.getJsonModel(), GJaxbGenericModel.class),
							request.getSelectedKnowledgeSpace(), null);
				}
				reply(e, 200, "application/json", "{}");
			} catch (Exception ex) {
				LOG.error("[cockpit] synchronize failed", ex);
				reply(e, 500, "text/plain", String.valueOf(ex));
			}
		});
		server.start();
		return server;
	}

	/**
	 * @return the Notify messages the consumer received
	 */
	public List<Document> getNotifications() {
		return this.notifications;
	}

	/**
	 * @return the exchanges the monitoring received, by id
	 */
	public Map<String, GJaxbExchange> getExchanges() {
		return this.exchanges;
	}

	private Object governanceCore(Object request, Document payload, HttpExchange exchange) throws Exception {
		if (request instanceof GJaxbQuery q) {
			LOG.info("[governance] query in {}/{}: {}", q.getSelectedKnowledgeSpace().getCollaborationName(),
					q.getSelectedKnowledgeSpace().getKnowledgeName(), q.getQuery());
			return this.governance.query(q);
		}
		GJaxbUpdateNode update = (GJaxbUpdateNode) request;
		LOG.info("[governance] updateNode {} in {}/{}: {}", update.getNode().getId(), update.getSelectedKnowledgeSpace().getCollaborationName(),
				update.getSelectedKnowledgeSpace().getKnowledgeName(),
				update.getNode().getProperty().stream().map(p -> p.getName() + "=" + p.getValue()).toList());
		this.governance.updateNode(update);
		return null;
	}

	private Object governanceModels(Object request, Document payload, HttpExchange exchange) throws Exception {
		if (request instanceof GJaxbPublishSyncModel p) {
			this.governance.publishSyncModel(p);
		} else {
			this.governance.unpublishSyncModel((GJaxbUnpublishSyncModel) request);
		}
		return null;
	}

	private Object humantask(Object request, Document payload, HttpExchange exchange) throws Exception {
		LOG.info("[humantask] {}", payload.getDocumentElement().getLocalName());
		if (request instanceof GJaxbAddTaskSync r) {
			return this.humantask.addTaskSync(r);
		} else if (request instanceof GJaxbAddTaskASync r) {
			return this.humantask.addTaskASync(r);
		} else if (request instanceof GJaxbGetTask r) {
			return this.humantask.getTask(r);
		} else if (request instanceof GJaxbUpdateTask r) {
			this.humantask.updateTask(r);
		} else if (request instanceof GJaxbRemoveTask r) {
			this.humantask.removeTask(r);
		} else {
			throw new Exception("Unknown human task operation: " + payload.getDocumentElement().getLocalName());
		}
		return null;
	}

	private Object monitoring(Object request, Document payload, HttpExchange exchange) throws Exception {
		GJaxbExchange ex = ((GJaxbUpdateExchange) request).getExchange();
		this.exchanges.put(ex.getExchangeId(), ex);
		LOG.info("[monitoring] exchange {} {} {} of task '{}' ({}) in {}: {}", ex.getExchangeId(), ex.getDirection(), ex.getStatus(), ex.getTaskName(),
				ex.getTaskId(), ex.getProcessName(), ex.getContent());
		return null;
	}

	/**
	 * Reads the request envelope, hands its payload (and the model object it binds to, if any) to the operation
	 * and replies with its result, or with a Fault holding the error.
	 */
	private static void soap(HttpExchange exchange, SOAPOperation operation) throws IOException {
		try {
			Document envelope = DOMUtil.getInstance().parse(exchange.getRequestBody());
			Document payload = SOAPHandler.extractPayload(envelope);
			Object request = null;
			try {
				request = XMLJAXBContext.getInstance().unmarshallDocument(payload);
			} catch (Exception notAModelObject) {
				// the function services get any payload
			}
			Object result = operation.handle(request, payload, exchange);
			Document out = result == null ? null : result instanceof Document d ? d : XMLJAXBContext.getInstance().marshallAnyElement(result);
			reply(exchange, 200, "text/xml; charset=utf-8", XMLPrettyPrinter.print(SOAPSender.createSOAPMessageRequest(out, null)));
		} catch (Exception e) {
			LOG.error("{} failed", exchange.getRequestURI(), e);
			try {
				Document detail = DOMUtil.getInstance().newDocument();
				detail.appendChild(detail.createElementNS("http://www.gind.belmerix.fr", "e:message")).setTextContent(String.valueOf(e.getMessage()));
				reply(exchange, 500, "text/xml; charset=utf-8",
						XMLPrettyPrinter.print(SOAPSender.createSOAPMessageRequest(SOAPHandler.createSoapFault(detail), null)));
			} catch (RuntimeException f) {
				reply(exchange, 500, "text/plain", String.valueOf(e));
			}
		}
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
