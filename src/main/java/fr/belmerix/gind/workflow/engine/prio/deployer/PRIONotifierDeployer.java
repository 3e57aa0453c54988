/*
 * Publishes deploy, undeploy and update events for a deployment result on the engine's notifier,
 * and lets consumers subscribe to them. Each notify method hands its work to a new single-thread
 * executor and returns without waiting. Failures are logged rather than rethrown. Every event goes
 * to its own topic and also to allProcessTopic, which is the one topic
 * subscribeOnDeploymentService registers consumers on, so a subscriber receives all three kinds.
 */
package fr.belmerix.gind.workflow.engine.prio.deployer;

import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventtype.GJaxbDeployProcessEvent;
import fr.belmerix.gind.eventtype.GJaxbUndeployProcessEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateProcessEvent;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentService;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentServiceResponse;
import fr.belmerix.gind.process.SubscribeOnDeploymentServiceFault;
import fr.belmerix.gind.workflow.engine.services.deployer.AbstractNotifierDeployer;
import fr.belmerix.gind.workflow.engine.services.deployer.ProcessInformationEventConvertor;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PRIONotifierDeployer extends AbstractNotifierDeployer {

	private static Logger LOG = LoggerFactory.getLogger(PRIONotifierDeployer.class.getName());

	public void notifyOnDeploy(final GJaxbDeployResult res, final String collaborationName, final String knowledgeSpaceName) throws Exception {
		// A fresh executor per call keeps the caller from blocking, so no exception from the send
		// ever reaches the caller.
		ExecutorService runner = Executors.newSingleThreadExecutor();
		runner.execute(new Runnable() {

			@Override
			public void run() {
				try {
					GJaxbDeployProcessEvent notif = new GJaxbDeployProcessEvent();
					// The deploy result is converted into the event's process information before
					// the naming values are attached.
					notif.setProcessInformation(ProcessInformationEventConvertor.createProcessInformations(res));
					notif.setCollaborationName(collaborationName);
					notif.setKnowledgeSpaceName(knowledgeSpaceName);
					// Locking the notifier keeps this event's two topic sends together, away from
					// other notify calls locking the same instance.
					synchronized (engine.getNotificationManager().getNotifier()) {
						engine.getNotificationManager().getNotifier().sendNotificationOnTopic(notif,
								new QName("http://www.gind.belmerix.fr/EventType", "deployProcessTopic"), null, false);
						// The second send on allProcessTopic is what subscribers registered
						// through subscribeOnDeploymentService receive.
						engine.getNotificationManager().getNotifier().sendNotificationOnTopic(notif,
								new QName("http://www.gind.belmerix.fr/EventType", "allProcessTopic"), null, false);
					}
				} catch (Exception e) {
					// Deploy failures are logged as errors with the stack trace; the undeploy and
					// update variants log only the message as a warning.
					LOG.error(e.getMessage(), e);
				}
			}
		});
		// shutdown refuses new tasks but lets the already submitted task finish, after which the
		// executor's thread ends.
		runner.shutdown();
	}

	/**
	 * Same flow as notifyOnDeploy, with an undeploy event sent on undeployProcessTopic and then
	 * allProcessTopic.
	 */
	public void notifyOnUnDeploy(final GJaxbDeployResult res, final String collaborationName, final String knowledgeSpaceName) throws Exception {
		ExecutorService runner = Executors.newSingleThreadExecutor();
		runner.execute(new Runnable() {

			@Override
			public void run() {
				try {
					GJaxbUndeployProcessEvent notif = new GJaxbUndeployProcessEvent();
					notif.setProcessInformation(ProcessInformationEventConvertor.createProcessInformations(res));
					notif.setCollaborationName(collaborationName);
					notif.setKnowledgeSpaceName(knowledgeSpaceName);
					synchronized (engine.getNotificationManager().getNotifier()) {
						engine.getNotificationManager().getNotifier().sendNotificationOnTopic(notif,
								new QName("http://www.gind.belmerix.fr/EventType", "undeployProcessTopic"), null, false);
						engine.getNotificationManager().getNotifier().sendNotificationOnTopic(notif,
								new QName("http://www.gind.belmerix.fr/EventType", "allProcessTopic"), null, false);
					}
				} catch (Exception e) {
					LOG.warn(e.getMessage());
				}
			}
		});
		runner.shutdown();
	}

	/**
	 * Same flow as notifyOnDeploy, with an update event sent on updateProcessTopic and then
	 * allProcessTopic.
	 */
	public void notifyOnUpdate(final GJaxbDeployResult res, final String collaborationName, final String knowledgeSpaceName) throws Exception {
		ExecutorService runner = Executors.newSingleThreadExecutor();
		runner.execute(new Runnable() {

			@Override
			public void run() {
				try {
					GJaxbUpdateProcessEvent notif = new GJaxbUpdateProcessEvent();
					notif.setProcessInformation(ProcessInformationEventConvertor.createProcessInformations(res));
					notif.setCollaborationName(collaborationName);
					notif.setKnowledgeSpaceName(knowledgeSpaceName);
					synchronized (engine.getNotificationManager().getNotifier()) {
						engine.getNotificationManager().getNotifier().sendNotificationOnTopic(notif,
								new QName("http://www.gind.belmerix.fr/EventType", "updateProcessTopic"), null, false);
						engine.getNotificationManager().getNotifier().sendNotificationOnTopic(notif,
								new QName("http://www.gind.belmerix.fr/EventType", "allProcessTopic"), null, false);
					}
				} catch (Exception e) {
					LOG.warn(e.getMessage());
				}
			}
		});
		runner.shutdown();
	}

	@Override
	public GJaxbSubscribeOnDeploymentServiceResponse subscribeOnDeploymentService(GJaxbSubscribeOnDeploymentService parameters, String collaborationName,
			String knowledgeSpaceName) throws SubscribeOnDeploymentServiceFault {
		LOG.trace("Executing operation subscribeOnExchangesOfProcess");
		try {
			// The consumer is subscribed only to allProcessTopic, so it gets deploy, undeploy and
			// update events alike.
			GJaxbSubscribe req = WSNHelper.getInstance().createSubscription(parameters.getConsumerAddress(),
					new QName("http://www.gind.belmerix.fr/EventType", "allProcessTopic"), null);

			GJaxbSubscribeResponse resp = engine.getNotificationManager().subscribe(req);

			GJaxbSubscribeOnDeploymentServiceResponse _return = new GJaxbSubscribeOnDeploymentServiceResponse();
			// The subscription id is the address value of the subscription reference the
			// notification manager returns.
			_return.setSubscriptionId(resp.getSubscriptionReference().getAddress().getValue());
			// The naming values are echoed from the request parameters, not from the method's own
			// collaborationName and knowledgeSpaceName arguments.
			_return.setCollaborationName(parameters.getCollaborationName());
			_return.setKnowledgeSpaceName(parameters.getKnowledgeSpaceName());
			return _return;
		} catch (java.lang.Throwable ex) {
			LOG.error(ex.getMessage(), null, ex);
			throw new SubscribeOnDeploymentServiceFault(ex.getMessage(), null, ex);
		}
	}
}
