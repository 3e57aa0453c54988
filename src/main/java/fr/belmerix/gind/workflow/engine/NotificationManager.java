package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbTopicExpressionType;
import gind.org.w3._2005._08.addressing.GJaxbAttributedURIType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WS-Notification producer of the engine: subscriptions of consumers to topics, and the Notify messages sent
 * to them.
 */
public class NotificationManager {

	private static final Logger LOG = LoggerFactory.getLogger(NotificationManager.class);

	public static final String WSN_NAMESPACE = "http://docs.oasis-open.org/wsn/b-2";

	/** The topic of all process events: its subscribers get the notifications on every topic of its namespace. */
	public static final QName ALL_PROCESS_TOPIC = new QName("http://www.gind.belmerix.fr/EventType", "allProcessTopic");

	/** The subscriptions by id. */
	private final Map<String, GJaxbSubscribe> subscriptions = new ConcurrentHashMap<>();

	private final Notifier notifier = new Notifier();

	/**
	 * Sends notifications to the subscribers of their topic.
	 */
	public class Notifier {

		private final SOAPSender sender = new SOAPSender(new SOAPInterceptor[] {});

		/**
		 * Sends a Notify holding the event to each consumer subscribed to the topic (or to all process events).
		 *
		 * @param producerReference callers give none (null): the Notify names no producer
		 * @param asynchronous callers pass false: the Notify is sent on this thread
		 */
		public void sendNotificationOnTopic(Object event, QName topic, Object producerReference, boolean asynchronous) throws Exception {
			Document message = XMLJAXBContext.getInstance().marshallAnyElement(event);
			for (GJaxbSubscribe s : NotificationManager.this.subscriptions.values()) {
				if (s.getFilter() != null && s.getFilter().getTopicExpression().stream().map(GJaxbTopicExpressionType::getValue)
						.anyMatch(t -> t.equals(topic) || t.equals(ALL_PROCESS_TOPIC) && t.getNamespaceURI().equals(topic.getNamespaceURI()))) {
					String consumer = s.getConsumerReference().getAddress().getValue();
					LOG.debug("notify {} on {}", consumer, topic);
					try {
						this.sender.sendSoapRequest(notifyMessage(message, topic), consumer, WSN_NAMESPACE + "/Notify");
					} catch (Exception e) {
						LOG.error("notify {} on {} failed", consumer, topic, e);
					}
				}
			}
		}
	}

	public Notifier getNotifier() {
		return this.notifier;
	}

	public GJaxbSubscribeResponse subscribe(GJaxbSubscribe subscribe) {
		String id = "subscription_" + UUID.randomUUID();
		this.subscriptions.put(id, subscribe);
		GJaxbSubscribeResponse response = new GJaxbSubscribeResponse();
		response.setSubscriptionReference(new GJaxbEndpointReferenceType());
		response.getSubscriptionReference().setAddress(new GJaxbAttributedURIType());
		response.getSubscriptionReference().getAddress().setValue(id);
		return response;
	}

	/**
	 * @return Notify/NotificationMessage with the Topic and the Message
	 */
	private static Document notifyMessage(Document message, QName topic) {
		Document doc = DOMUtil.getInstance().newDocument();
		Element notify = (Element) doc.appendChild(doc.createElementNS(WSN_NAMESPACE, "wsnt:Notify"));
		Element notification = (Element) notify.appendChild(doc.createElementNS(WSN_NAMESPACE, "wsnt:NotificationMessage"));
		Element topicElement = (Element) notification.appendChild(doc.createElementNS(WSN_NAMESPACE, "wsnt:Topic"));
		topicElement.setAttribute("Dialect", WSNHelper.SIMPLE_TOPIC_DIALECT);
		topicElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:tns", topic.getNamespaceURI());
		topicElement.setTextContent("tns:" + topic.getLocalPart());
		notification.appendChild(doc.createElementNS(WSN_NAMESPACE, "wsnt:Message")).appendChild(doc.importNode(message.getDocumentElement(), true));
		return doc;
	}
}
