package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The takeover example, run once with the belt breakdown in the governance: the rule on the upkeep scope
 * launches the breakdown recovery, which takes the upkeep over.
 */
public class EventFlowTest {

	private static final String COLLAB = "Takeover collab", KS = "Takeover ks";

	private static Engine engine;
	private static String process;
	private static Execution top;

	@BeforeAll
	static void run() throws Exception {
		engine = new Engine(StandIn.settings(Files.createTempDirectory("repository"), true));
		GJaxbPublishSyncModel publish = new GJaxbPublishSyncModel();
		publish.setGenericModel(XMLJAXBContext.getInstance().unmarshallDocument(new File("example/governance/takeover.xml").toURI().toURL(), GJaxbGenericModel.class));
		publish.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		publish.getSelectedKnowledgeSpace().setCollaborationName(COLLAB);
		publish.getSelectedKnowledgeSpace().setKnowledgeName(KS);
		ModelsGovClient.createClient(StandIn.url("/GovModels")).publishSyncModel(publish);
		process = engine.deploy(new File("example/takeover")).getServiceQName().getLocalPart();
		CompletableFuture<Element> run = StandIn.runAsync(engine, process, "example/requests/takeover.xml");
		while (top == null && !run.isDone()) {
			Thread.sleep(10);
			top = engine.getRunningExecutions().values().stream().flatMap(l -> l.stream()).findFirst().orElse(null);
		}
		run.join();
	}

	/** @return the contents of the task's exchanges, joined */
	private static String exchanges(String task) throws Exception {
		return String.join(", ", StandIn.server().getExchanges().values().stream()
				.filter(e -> process.equals(e.getProcessName()) && task.equals(e.getTaskName())).map(e -> e.getContent()).toList());
	}

	private static String entry(String taskId, String property) throws Exception {
		Node task = engine.getRunningExecutions().keySet().stream().filter(p -> p.getName().equals(process)).findFirst().get().getDeployedTasks()
				.keySet().stream().filter(n -> taskId.equals(n.getModel().getId())).findFirst().get();
		GJaxbGetTask get = new GJaxbGetTask();
		get.setDeployedTaskId((String) task.getModel().getUserData("mongoTaskId"));
		GJaxbProperty p = GenericModelHelper.findProperty(property, engine.getHumanTaskApi().getTask(get).getTask().getNode().getProperty());
		return p == null ? null : p.getValue();
	}

	@Test
	public void theRuleLaunchesTheRecoveryOnItsOwnExecutionAndTheEndWaitsForIt() throws Exception {
		Execution recovery = top.getChildExecutions().stream().filter(e -> e.getName().startsWith("EventFlow__")).findFirst().get();
		assertEquals(Execution.Status.ENDED, recovery.getStatus());
		assertEquals("DONE", entry("fix", "Achieved"));
		assertEquals("DONE", entry("check", "Achieved"));
	}

	/** The instance of the example deployed once more fires the rule too. */
	@Test
	public void theRuleFiresAgainInAnotherInstance() throws Exception {
		String again = engine.deploy(new File("example/takeover")).getServiceQName().getLocalPart();
		StandIn.runAsync(engine, again, "example/requests/takeover.xml").join();
		assertEquals(List.of("Mediation Task"), StandIn.server().getExchanges().values().stream()
				.filter(e -> again.equals(e.getProcessName()) && "Replace the broken belt".equals(e.getTaskName())).map(e -> e.getContent()).toList());
	}

	@Test
	public void theRecoveryTakesTheUpkeepOver() throws Exception {
		// sharing a function with the recovery, or preventing the risk it treats: ignored, not played
		for (String[] task : new String[][] {{"belt", "Replace the belt"}, {"lubricate", "Lubricate the rollers"}}) {
			assertEquals("Ignored task", exchanges(task[1]));
			assertEquals("true", entry(task[0], "Ignored"));
			assertNull(entry(task[0], "Achieved"));
		}
		// the branch head waited for its twin Check the line, which did it
		assertEquals("Already done by the preventive procedure", exchanges("Check the line first"));
		assertEquals("Already done in the solution it replaces", exchanges("Report the breakdown"));
		assertEquals("DONE", entry("report", "Achieved"));
		GJaxbGenericModel objectives = CoreGovClient.singleQuery(CoreGovClient.createClient(StandIn.url("/GovCore")),
				"match (o:collab_Objective) where o.modelNodeId ends with '_c__Takeover_collab_k__Takeover_ks' return o", COLLAB, KS);
		for (GJaxbNode objective : objectives.getNode()) {
			GJaxbProperty by = GenericModelHelper.findProperty("replaced by", objective.getProperty());
			if (objective.getId().equals("restore_line")) {
				assertNull(by);
			} else {
				assertEquals("Restore the line", by.getValue(), objective.getId());
				assertEquals(1, objective.getProperty().stream().filter(p -> p.getName().equals("replaced at")).count());
			}
		}
		assertEquals(3, objectives.getNode().size());
	}
}
