package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentService;
import fr.belmerix.gind.workflow.engine.prio.deployer.PRIONotifierDeployer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * A consumer subscribed to the deployment service gets a Notify on the topic of each event and on
 * allProcessTopic.
 */
public class NotificationTest {

	@TempDir
	Path tmp;

	@Test
	public void theSubscriberIsToldOfTheDeploymentTheUndeploymentAndTheUpdate() throws Exception {
		Engine engine = new Engine(StandIn.settings(this.tmp.resolve("repository"), true));
		PRIONotifierDeployer notifier = new PRIONotifierDeployer();
		notifier.setEngine(engine);
		GJaxbSubscribeOnDeploymentService subscription = new GJaxbSubscribeOnDeploymentService();
		subscription.setConsumerAddress(StandIn.url("/notifications"));
		notifier.subscribeOnDeploymentService(subscription, "Order collab", "Order ks");

		GJaxbDeployResult deployed = engine.deploy(new File("example/order"));
		notifier.notifyOnUnDeploy(deployed, "Order collab", "Order ks");
		notifier.notifyOnUpdate(deployed, "Order collab", "Order ks");

		assertEquals(List.of("allProcessTopic", "allProcessTopic", "allProcessTopic", "deployProcessTopic", "undeployProcessTopic", "updateProcessTopic"),
				topics(deployed, 6));
	}

	@Test
	public void aSubscriberOutOfReachKeepsNoOtherFromItsNotify() throws Exception {
		Engine engine = new Engine(StandIn.settings(this.tmp.resolve("repository"), true));
		PRIONotifierDeployer notifier = new PRIONotifierDeployer();
		notifier.setEngine(engine);
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		for (String consumer : List.of("http://localhost:" + closedPort + "/notifications", StandIn.url("/notifications"))) {
			GJaxbSubscribeOnDeploymentService subscription = new GJaxbSubscribeOnDeploymentService();
			subscription.setConsumerAddress(consumer);
			notifier.subscribeOnDeploymentService(subscription, "Order collab", "Order ks");
		}

		GJaxbDeployResult deployed = engine.deploy(new File("example/order"));

		assertEquals(List.of("allProcessTopic", "deployProcessTopic"), topics(deployed, 2));
	}

	/**
	 * @return the topics of the Notify messages the stand-in got on the deployed process, once it has that many or
	 *         after 10 s
	 */
	private static List<String> topics(GJaxbDeployResult deployed, int count) throws Exception {
		List<String> topics = List.of();
		for (int i = 0; i < 100 && topics.size() < count; i++) {
			Thread.sleep(100);
			topics = StandIn.server().getNotifications().stream().filter(n -> n.getDocumentElement().getTextContent().contains(
					deployed.getServiceQName().getLocalPart())).map(NotificationTest::topic).sorted().toList();
		}
		return topics;
	}

	private static String topic(Document notify) {
		String topic = notify.getElementsByTagNameNS("http://docs.oasis-open.org/wsn/b-2", "Topic").item(0).getTextContent();
		return topic.substring(topic.indexOf(':') + 1);
	}
}
