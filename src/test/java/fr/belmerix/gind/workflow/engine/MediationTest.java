package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation.BreakpointSkill;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation.WaitUntilSkill;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MediationTest {

	@TempDir
	Path tmp;

	/** The Java method of the debug process's assignment: the destination gets the source's text in capitals. */
	public static class Upper {
		public void copy(Element source, Element destination) {
			destination.setTextContent(source.getTextContent().toUpperCase());
		}
	}

	@Test
	public void theSkillsRunInARowAndTheirToDoEntriesAreDone() throws Exception {
		Engine engine = new Engine(StandIn.settings(this.tmp.resolve("repository"), true));
		GJaxbGenericModel stock = XMLJAXBContext.getInstance().unmarshallDocument(new File("example/governance/stock.xml").toURI().toURL(), GJaxbGenericModel.class);
		GJaxbPublishSyncModel publish = new GJaxbPublishSyncModel();
		publish.setGenericModel(stock);
		publish.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		publish.getSelectedKnowledgeSpace().setCollaborationName("Restock collab");
		publish.getSelectedKnowledgeSpace().setKnowledgeName("Restock ks");
		ModelsGovClient.createClient(StandIn.url("/GovModels")).publishSyncModel(publish);
		Document request = DOMUtil.getInstance().parse(new File("example/requests/mediation.xml"));

		// the example: the stock found (3) plus the 17 ordered is published as the expected stock; the wait ends on it
		engine.run(engine.deploy(new File("example/mediation")).getServiceQName().getLocalPart(), request);
		GJaxbGenericModel expected = CoreGovClient.singleQuery(CoreGovClient.createClient(StandIn.url("/GovCore")),
				"match (s {modelNodeId: 'expected_freeze_bolts_c__Restock_collab_k__Restock_ks'}) return s", "Restock collab", "Restock ks");
		assertEquals("20", GenericModelHelper.findProperty("quantity", expected.getNode().get(0).getProperty()).getValue());

		// two runs: the Java method runs, the breakpoint and the wait hold both until released; the releases made
		// while nobody waits there are not kept for them
		BreakpointSkill.release("stop");
		WaitUntilSkill.release("delivery");
		String debug = engine.deploy(new File("src/test/resources/debug")).getServiceQName().getLocalPart();
		CompletableFuture<Void> run = CompletableFuture.allOf(StandIn.runAsync(engine, debug, "example/requests/mediation.xml"),
				StandIn.runAsync(engine, debug, "example/requests/mediation.xml"));
		at(engine, run, "Stop here", 2);
		Thread.sleep(1000);
		for (Execution stopped : at(engine, run, "Stop here", 2)) {
			assertEquals("BOLTS", ((Element) stopped.getVariableValue("Name_the_item__outputs").getValue(stopped)).getTextContent());
		}
		BreakpointSkill.release("stop_c__Restock_collab_k__Restock_ks");
		at(engine, run, "Wait for the delivery", 2);
		Thread.sleep(500);
		at(engine, run, "Wait for the delivery", 2);
		WaitUntilSkill.release("delivery");
		run.get();

		// every task's to-do entry got its start, its end and DONE
		int entries = 0;
		for (Process process : engine.getRunningExecutions().keySet()) {
			for (Node task : process.getDeployedTasks().keySet()) {
				GJaxbGetTask get = new GJaxbGetTask();
				get.setDeployedTaskId((String) task.getModel().getUserData("mongoTaskId"));
				GJaxbNode entry = engine.getHumanTaskApi().getTask(get).getTask().getNode();
				assertEquals("DONE", GenericModelHelper.findProperty("Achieved", entry.getProperty()).getValue(), task.getName());
				assertTrue(GenericModelHelper.findProperty("start", entry.getProperty()) != null && GenericModelHelper.findProperty("end", entry.getProperty()) != null);
				entries++;
			}
		}
		assertEquals(9, entries);
	}

	@Test
	public void aSleepWithoutTimeIsRefusedAtDeploy() throws Exception {
		File folder = this.tmp.resolve("mediation").toFile();
		FileUtils.copyDirectory(new File("example/mediation"), folder);
		Path prio = folder.toPath().resolve("mediation.prio");
		Files.writeString(prio, Files.readString(prio).replace("<property><name>time in ms</name><value>500</value></property>", ""));

		Exception refused = assertThrows(Exception.class, () -> new Engine(StandIn.settings(this.tmp.resolve("repository"), true)).deploy(folder));
		String messages = "";
		for (Throwable t = refused; t != null; t = t.getCause()) {
			messages += t.getMessage();
		}
		assertTrue(messages.contains("The Sleep task 'Pause' has no 'time in ms'"), messages);
	}

	/** @return the executions of the running processes at the node of that name, once there are that many */
	private static List<Execution> at(Engine engine, CompletableFuture<Void> run, String name, int count) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (run.isDone()) {
				run.join();
				fail("the run ended before " + name);
			}
			List<Execution> found = engine.getRunningExecutions().values().stream().flatMap(l -> l.stream())
					.filter(e -> e.getCurrentNode() != null && e.getCurrentNode().getName().startsWith(name)).toList();
			if (found.size() == count) {
				return found;
			}
		}
		return fail(count + " runs were not at " + name);
	}
}
