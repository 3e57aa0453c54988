// Stand-in for the platform's event library: WS-BaseNotification messages.
package fr.belmerix.gind.event.helper;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbFilterType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbTopicExpressionType;
import gind.org.w3._2005._08.addressing.GJaxbAttributedURIType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import javax.xml.namespace.QName;

public class WSNHelper {

	/** The dialect of topic expressions that name one topic. */
	public static final String SIMPLE_TOPIC_DIALECT = "http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple";

	private static final WSNHelper INSTANCE = new WSNHelper();

	public static WSNHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * @param consumerAddress where the notifications are to be sent
	 * @param topic the topic subscribed to
	 * @param messageContentFilter no filter on the message content is supported: null
	 */
	public GJaxbSubscribe createSubscription(String consumerAddress, QName topic, Object messageContentFilter) {
		GJaxbSubscribe subscribe = new GJaxbSubscribe();
		subscribe.setConsumerReference(new GJaxbEndpointReferenceType());
		subscribe.getConsumerReference().setAddress(new GJaxbAttributedURIType());
		subscribe.getConsumerReference().getAddress().setValue(consumerAddress);
		GJaxbTopicExpressionType expression = new GJaxbTopicExpressionType();
		expression.setDialect(SIMPLE_TOPIC_DIALECT);
		expression.setValue(topic);
		subscribe.setFilter(new GJaxbFilterType());
		subscribe.getFilter().getTopicExpression().add(expression);
		return subscribe;
	}
}
