package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The exceptions process of the README (example/exceptions) against the stand-in server: a rule true at start
 * replaces the approval by its recovery; an Incident published while a person packs interrupts the packing.
 */
public class ExceptionFlowTest {

	@TempDir
	Path tmp;

	@Test
	public void aRuleTrueAtStartReplacesTheTaskAndARuleTrueWhileAHumanTaskRunsInterruptsIt() throws Exception {
		Properties settings = StandIn.settings(this.tmp.resolve("repository"), false);
		settings.setProperty("exceptionFlowPollingIntervalMs", "1000");
		Engine engine = new Engine(settings);
		String process = engine.deploy(new File("example/exceptions")).getServiceQName().getLocalPart();
		CompletableFuture<Element> reply = StandIn.runAsync(engine, process, "example/requests/exceptions.xml");
		Humantask todo = HumanTaskClient.createClient(StandIn.url("/humantask"));

		// the packing waits for a person; the approval (amount 1500 > 1000) was replaced at its start
		Node pack = null;
		long end = System.currentTimeMillis() + 60_000;
		while (pack == null || entry(todo, pack).getExecutionInstanceId() == null) {
			assertTrue(!reply.isDone() && System.currentTimeMillis() < end, "the packing was not activated");
			Thread.sleep(100);
			pack = engine.getRunningExecutions().values().stream().flatMap(List::stream).map(Execution::getCurrentNode)
					.filter(n -> n != null && n.getName().startsWith("Pack the parcel")).findFirst().orElse(null);
		}
		Node approve = pack.getProcess().getDeployedTasks().keySet().stream().filter(n -> n.getName().startsWith("Approve the order")).findFirst()
				.orElseThrow();
		assertError(entry(todo, approve), "[amount > 1000] -> Escalate the order");

		// an incident is published in the process's space: the rule becomes true, the packing is interrupted
		GJaxbUpdateNode incident = new GJaxbUpdateNode();
		incident.setNode(new GJaxbNode());
		incident.getNode().setId("incident1");
		incident.getNode().setType(GenericModelHelper.collab("Incident"));
		incident.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		incident.getSelectedKnowledgeSpace().setCollaborationName("Exceptions collab");
		incident.getSelectedKnowledgeSpace().setKnowledgeName("Exceptions ks");
		incident.setCreateIfNotExist(true);
		CoreGovClient.createClient(StandIn.url("/GovCore")).updateNode(incident);

		String output = XMLPrettyPrinter.print(reply.get(60, TimeUnit.SECONDS));
		assertTrue(output.contains(">closed</status>"), output);
		assertError(entry(todo, pack), "return n\") > 0] -> Handle the incident");

		// the recovery branches ran, the replaced approval did not
		List<String> ran = StandIn.server().getExchanges().values().stream().filter(x -> process.equals(x.getProcessName())).map(x -> x.getTaskName())
				.distinct().sorted().toList();
		assertEquals(List.of("Escalate the order", "Handle the incident", "Pack the parcel"), ran);
	}

	private static GJaxbTask entry(Humantask todo, Node task) throws Exception {
		GJaxbGetTask get = new GJaxbGetTask();
		get.setDeployedTaskId((String) task.getModel().getUserData("mongoTaskId"));
		return todo.getTask(get).getTask();
	}

	private static void assertError(GJaxbTask entry, String rule) {
		assertEquals("ERROR", GenericModelHelper.findProperty("Achieved", entry.getNode().getProperty()).getValue());
		String message = GenericModelHelper.findProperty("Error Message", entry.getNode().getProperty()).getValue();
		assertTrue(message.startsWith("Nominal task replaced by recovery") && message.contains(rule), message);
	}
}
