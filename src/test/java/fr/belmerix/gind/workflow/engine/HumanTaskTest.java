package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The claim process of the README (example/human) against the stand-in server, as a person runs it: the to-do
 * entries are read and finished through the stand-in's human task route.
 */
public class HumanTaskTest {

	@TempDir
	Path tmp;

	@Test
	public void theOutputsOfAFinishedEntryReachTheNextTaskAndAGroupTaskIsAnnouncedInTheGroupsSpace() throws Exception {
		Engine engine = engine();
		String process = engine.deploy(new File("example/human")).getServiceQName().getLocalPart();
		CompletableFuture<Element> reply = StandIn.runAsync(engine, process, "example/requests/claim.xml");
		Humantask todo = HumanTaskClient.createClient(StandIn.url("/humantask"));

		// the claims team reviews the claim of 1200 and gives its decision
		GJaxbTask review = activeEntry(engine, todo, "Review the claim", reply);
		assertEquals("1200", value(review, "Input Properties", "amount"));
		setValue(review, "decision", "accepted");
		setValue(review, "comment", "within the policy");
		finish(todo, review);

		// the review's outputs are the inputs of the payment's approval
		GJaxbTask approve = activeEntry(engine, todo, "Approve the payment", reply);
		assertEquals("accepted", value(approve, "Input Properties", "decision"));
		assertEquals("within the policy", value(approve, "Input Properties", "comment"));
		assertEquals("1200", value(approve, "Input Properties", "amount"));
		finish(todo, approve);

		String output = XMLPrettyPrinter.print(reply.get(60, TimeUnit.SECONDS));
		assertTrue(output.contains(">settled</status>"), output);

		// the review, assigned to the claims team (a Group), was announced in the team's space; the approval,
		// assigned to a person, was not
		GJaxbGenericModel announced = CoreGovClient.singleQuery(CoreGovClient.createClient(StandIn.url("/GovCore")),
				"match (n:collab_Actuality) where n.modelNodeId ends with '_c__Claims_team_collab_k__Claims_team_ks' return n", "Claims team collab",
				"Claims team ks");
		assertEquals(1, announced.getNode().size(), () -> announced.getNode().stream().map(GenericModelHelper::getName).toList().toString());
		assertEquals("Needs to 'Review the claim'", GenericModelHelper.getName(announced.getNode().get(0)));
	}

	@Test
	public void anEmptyTableAndAnInputWithoutValueReachTheEntries() throws Exception {
		Path example = this.tmp.resolve("human");
		FileUtils.copyDirectory(new File("example/human"), example.toFile());
		Path prio = example.resolve("claim.prio");
		String model = Files.readString(prio)
				// the team may list documents (none at first) in its review
				.replace("\"}]]</value></property><brokenEdges><brokenEdge><sourceId>review<", "\"}], [{\"name\": \"name\", \"value\": \"documents\"}, "
						+ "{\"name\": \"value\", \"value\": \"[]\"}, {\"name\": \"metaModel\", \"value\": \"{\\\"name\\\": \\\"documents\\\", \\\"type\\\": \\\"table\\\", "
						+ "\\\"objectModel\\\": {\\\"metaProperty\\\": [{\\\"name\\\": \\\"title\\\", \\\"type\\\": \\\"text\\\"}]}}\"}]]</value></property><brokenEdges><brokenEdge><sourceId>review<")
				// the approval's amount has no value, and the handover gives the approval the whole review
				.replace("{\"name\": \"value\", \"value\": \"\"}, {\"name\": \"metaModel\", \"value\": \"{\\\"name\\\": \\\"amount\\\", \\\"type\\\": \\\"number\\\"}\"}], [{\"name\": \"name\", \"value\": \"decision\"}",
						"{\"name\": \"value\"}, {\"name\": \"metaModel\", \"value\": \"{\\\"name\\\": \\\"amount\\\", \\\"type\\\": \\\"number\\\"}\"}], [{\"name\": \"name\", \"value\": \"decision\"}")
				.replaceAll("\\$Approve_the_payment__inputs/amount = .*?comment\\\\\"}\\]\\]", "\\$Approve_the_payment__inputs = \\$Review_the_claim__outputs\\\\\"}]]");
		Files.writeString(prio, model);
		Engine engine = engine();
		String process = engine.deploy(example.toFile()).getServiceQName().getLocalPart();
		CompletableFuture<Element> reply = StandIn.runAsync(engine, process, "example/requests/claim.xml");
		Humantask todo = HumanTaskClient.createClient(StandIn.url("/humantask"));

		GJaxbTask review = activeEntry(engine, todo, "Review the claim", reply);
		assertEquals("[]", value(review, "Output Properties", "documents"));
		setValue(review, "decision", "accepted");
		finish(todo, review);

		GJaxbTask approve = activeEntry(engine, todo, "Approve the payment", reply);
		assertNull(value(approve, "Input Properties", "amount"));
		assertEquals("accepted", value(approve, "Input Properties", "decision"));
		finish(todo, approve);
		assertTrue(XMLPrettyPrinter.print(reply.get(60, TimeUnit.SECONDS)).contains(">settled</status>"));
	}

	/**
	 * @return an engine on the stand-in, whose cockpit is this host's
	 */
	private Engine engine() throws Exception {
		Properties settings = StandIn.settings(this.tmp.resolve("repository"), false);
		settings.setProperty("r-ioga-port-for-local-community", String.valueOf(URI.create(StandIn.url("/")).getPort()));
		settings.setProperty("protocol", "http");
		settings.setProperty("proxy-port", "0");
		return new Engine(settings);
	}

	/**
	 * @return the to-do entry of the task once the process activated it
	 */
	private static GJaxbTask activeEntry(Engine engine, Humantask todo, String taskName, CompletableFuture<Element> run) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			if (run.isDone()) {
				run.get();
				throw new AssertionError("the run ended before '" + taskName + "' was activated");
			}
			Node node = engine.getRunningExecutions().values().stream().flatMap(l -> l.stream()).map(e -> e.getCurrentNode())
					.filter(n -> n != null && n.getName().startsWith(taskName)).findFirst().orElse(null);
			if (node != null) {
				GJaxbGetTask get = new GJaxbGetTask();
				get.setDeployedTaskId((String) node.getModel().getUserData("mongoTaskId"));
				GJaxbTask task = todo.getTask(get).getTask();
				if (task != null && task.getExecutionInstanceId() != null) {
					return task;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("'" + taskName + "' was not activated");
	}

	/** The person marks the entry done, with the outputs set on it. */
	private static void finish(Humantask todo, GJaxbTask task) throws Exception {
		GenericModelHelper.findProperty("Achieved", task.getNode().getProperty(), true).setValue("DONE");
		GJaxbUpdateTask done = new GJaxbUpdateTask();
		done.setDeployedTaskId(task.getDeployedTaskId());
		done.setTask(task);
		todo.updateTask(done);
	}

	/** @return the value of the row of that name in the table property of the entry's node */
	private static String value(GJaxbTask task, String table, String name) {
		JSONArray rows = new JSONArray(GenericModelHelper.findProperty(table, task.getNode().getProperty()).getValue());
		for (int i = 0; i < rows.length(); i++) {
			var row = GenericModelHelper.convertJSONArrayToPropertyList(rows.getJSONArray(i));
			if (name.equals(GenericModelHelper.findProperty("name", row).getValue())) {
				return GenericModelHelper.findProperty("value", row).getValue();
			}
		}
		throw new AssertionError("no row " + name + " in " + table);
	}

	/** Sets the value of the output of that name in the entry's Output Properties. */
	private static void setValue(GJaxbTask task, String name, String value) {
		var outputs = GenericModelHelper.findProperty("Output Properties", task.getNode().getProperty());
		JSONArray rows = new JSONArray(outputs.getValue());
		for (int i = 0; i < rows.length(); i++) {
			JSONArray row = rows.getJSONArray(i);
			if (name.equals(GenericModelHelper.findProperty("name", GenericModelHelper.convertJSONArrayToPropertyList(row)).getValue())) {
				for (int j = 0; j < row.length(); j++) {
					if ("value".equals(row.getJSONObject(j).getString("name"))) {
						row.getJSONObject(j).put("value", value);
					}
				}
			}
		}
		outputs.setValue(rows.toString());
	}
}
