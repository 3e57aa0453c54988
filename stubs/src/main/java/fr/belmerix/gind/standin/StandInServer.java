// Stand-in for the services the plug-in calls (human task, monitoring, notifications, websocket, function services, cockpit): one HTTP server on loopback.
package fr.belmerix.gind.standin;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.humantask.GJaxbAddTaskASync;
import fr.belmerix.gind.humantask.GJaxbAddTaskSync;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbRemoveTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.service.HumantaskSOAPImpl;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Serves, on a loopback port given as first argument, the services a process instance calls, each route printing
 * what it receives:
 * <ul>
 * <li>/humantask: the to-do list (SOAP), entries in memory;</li>
 * <li>/monitoring: updateExchange (SOAP), exchanges kept by id;</li>
 * <li>/notifications: a WS-Notification consumer;</li>
 * <li>/websocket: getResult of the websocket command service (SOAP);</li>
 * <li>/functions/*: the services of computer tasks, each replying with the payload it got;</li>
 * <li>/r-ioga/generic-application/models/synchronize: the collaboration cockpit (JSON).</li>
 * </ul>
 */
public class StandInServer {

	private static final Logger LOG = LoggerFactory.getLogger(StandInServer.class);

	/** Handles the payload of a SOAP request; returns the payload of the reply, or null for an empty one. */
	private interface SOAPOperation {
		Object handle(Object request, Document payload, HttpExchange exchange) throws Exception;
	}

	private final HumantaskSOAPImpl humantask = new HumantaskSOAPImpl();

	private final Map<String, GJaxbExchange> exchanges = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		new StandInServer().start(port);
		LOG.info("stand-in server listening on http://localhost:{}", port);
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// a human task's reply waits for a person: one thread per request
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/humantask", e -> soap(e, this::humantask));
		server.createContext("/monitoring", e -> soap(e, this::monitoring));
		server.createContext("/notifications", e -> soap(e, (request, payload, x) -> {
			LOG.info("[notifications] {}", XMLPrettyPrinter.print(payload));
			return null;
		}));
		server.createContext("/websocket", e -> soap(e, (request, payload, x) -> {
			GJaxbGetResult result = (GJaxbGetResult) request;
			LOG.info("[websocket] getResult for {}: {}", result.getWebsocketId(), result.getJsonResult());
			return null;
		}));
		server.createContext("/functions/", e -> soap(e, (request, payload, x) -> {
			LOG.info("[functions] {} SOAPAction {}: {}", x.getRequestURI().getPath(), x.getRequestHeaders().getFirst("SOAPAction"),
					XMLPrettyPrinter.print(payload));
			return payload;
		}));
		server.createContext("/r-ioga/generic-application/models/synchronize", e -> {
			String json = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			LOG.info("[cockpit] synchronize {}", json);
			reply(e, 200, "application/json", "{}");
		});
		server.start();
		return server;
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
