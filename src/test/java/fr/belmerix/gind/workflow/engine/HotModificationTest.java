package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.engine.prio.deployer.HotProcessModifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * A running process is changed: the README's example, held by its human task, modified while it runs.
 */
public class HotModificationTest {

	private static final String COLLAB = "Order collab", KS = "Order ks";

	@TempDir
	Path tmp;

	private Engine engine;
	private String process;
	private CompletableFuture<Element> reply;

	@Test
	public void addedPartsTakePartInTheRunAndATaskNotStartedIsRemoved() throws Exception {
		Execution top = this.held();
		// a follow-up sub-process (its start, two tasks, its end, the flows between them), triggered by a complaint
		HotProcessModifier.Result added = HotProcessModifier.modify(this.engine, top.getName(), model(node("order_process", "Process", "Order")
				+ node("follow", "SubProcess_Task", "Follow-up") + node("follow_start", "Start_Event", "Follow-up starts")
				+ task("call", "Call the customer") + task("gift", "Send a gift") + node("follow_end", "End_Event", "Follow-up ends")
				+ compose("follow", "order_process") + compose("follow_start", "follow") + compose("call", "follow") + compose("gift", "follow")
				+ compose("follow_end", "follow") + flow("h1", "follow_start", "call") + flow("h2", "call", "gift") + flow("h3", "gift", "follow_end")
				+ "<edge><id>on_complaint</id><type>c:Event_Flow</type><source>order_process</source><target>follow</target><property>"
				+ "<name>Condition Evaluation</name><value>count('match (c:collab_Complaint) return c') &gt; 0</value></property></edge>"),
				List.of(), COLLAB, KS);
		assertEquals(List.of(), added.refused());
		assertTrue(added.applied().containsAll(List.of("added sub-process Follow-up_follow", "added event StartEvent_follow_start",
				"added task Call the customer_call", "added task Send a gift_gift", "added flow Call the customer_call -> Send a gift_gift",
				"added trigger " + this.process + " -> Follow-up_follow")), added.applied().toString());
		String gift = this.entryId("gift");
		assertEquals("Send a gift", GenericModelHelper.getName(this.entry(gift).getNode()));

		// the gift, not started, is removed with its flows; the call goes to the end
		HotProcessModifier.Result modified = HotProcessModifier.modify(this.engine, top.getName(), model(node("follow", "SubProcess_Task", "Follow-up")
				+ task("call", "Call the customer") + node("follow_end", "End_Event", "Follow-up ends") + flow("h4", "call", "follow_end")),
				List.of("gift"), COLLAB, KS);
		assertEquals(List.of("removed flow h2", "removed flow h3", "removed task Send a gift_gift", "added flow Call the customer_call -> EndEvent_follow_end"),
				modified.applied());
		assertNull(this.entry(gift));
		// the gift is gone from the model of the running process too
		Node check = this.engine.getRunningExecutions().keySet().iterator().next().childNodes.get("Check the order_check");
		assertEquals(List.of(), HotProcessModifier.processModelOf(check.getModel()).getNode().stream().map(n -> n.getId()).filter("gift"::equals).toList());

		// a complaint: the follow-up runs while the order is still being checked
		GJaxbPublishSyncModel publish = new GJaxbPublishSyncModel();
		publish.setGenericModel(model(node("complaint", "Complaint", "Late delivery")));
		publish.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		publish.getSelectedKnowledgeSpace().setCollaborationName(COLLAB);
		publish.getSelectedKnowledgeSpace().setKnowledgeName(KS);
		ModelsGovClient.createClient(StandIn.url("/GovModels")).publishSyncModel(publish);
		GJaxbTask call = this.entry(this.entryId("call"));
		for (int i = 0; i < 100 && GenericModelHelper.findProperty("Achieved", call.getNode().getProperty()) == null; i++) {
			Thread.sleep(100);
			call = this.entry(this.entryId("call"));
		}
		assertEquals("DONE", GenericModelHelper.findProperty("Achieved", call.getNode().getProperty()).getValue());
		assertTrue(this.complete().contains(">checked</status>"));
		assertTrue(top.getCachedExecutionsByTransition().keySet().stream().anyMatch(t -> t.getName().equals("h4")));
		for (int i = 0; i < 50 && this.exchanges("Call the customer") == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, this.exchanges("Call the customer"));
		assertEquals(0, this.exchanges("Send a gift"));
	}

	@Test
	public void startedPartsAreRefused() throws Exception {
		this.held();
		assertEquals(List.of("No running execution of the process nothing"),
				HotProcessModifier.modify(this.engine, "nothing", null, List.of("prepare"), COLLAB, KS).refused());
		HotProcessModifier.Result result = HotProcessModifier.modify(this.engine, this.process,
				model(node("check", "Task", "Check the order") + task("late", "Late task") + node("order_process", "Process", "Order")
						+ compose("late", "order_process") + flow("l1", "check", "late")),
				List.of("prepare", "f2"), COLLAB, KS);
		assertEquals(List.of("Already started: Check the order_check (the sequence flow l1 cannot be added)",
				"Already started: Prepare the check_prepare (it cannot be removed)",
				"Already started: Prepare the check_prepare (the sequence flow f2 cannot be removed)",
				"Already started: Check the order_check (the sequence flow f2 cannot be removed)"), result.refused());
		assertEquals(List.of(), result.applied());
		// a task composed into a task, though linked to the end: refused before the sub-process added with it is applied
		result = HotProcessModifier.modify(this.engine, this.process, model(node("order_process", "Process", "Order")
				+ node("check", "Task", "Check the order") + node("checked", "End_Event", "Checked") + node("follow", "SubProcess_Task", "Follow-up")
				+ task("late", "Late task") + compose("follow", "order_process") + compose("late", "check") + flow("l1", "late", "checked")),
				List.of(), COLLAB, KS);
		assertEquals(List.of("The Task added Late task is composed into check, which is no sub-process of the process"), result.refused());
		assertEquals(List.of(), result.applied());
		assertTrue(this.engine.getRunningExecutions().keySet().stream().noneMatch(p -> p.childNodes.containsKey("Follow-up_follow")));
		assertTrue(this.complete().contains(">checked</status>"));
		assertEquals(0, this.exchanges("Late task"));
	}

	/** Runs the example and waits until its human task holds it. */
	private Execution held() throws Exception {
		this.engine = new Engine(StandIn.settings(this.tmp.resolve("repository"), true));
		this.process = this.engine.deploy(new File("example/order")).getServiceQName().getLocalPart();
		this.reply = StandIn.runAsync(this.engine, this.process, "example/requests/orchestration.xml");
		for (String check = null; check == null || this.entry(check).getExecutionInstanceId() == null; check = this.entryId("check")) {
			Thread.sleep(100);
		}
		return this.engine.getRunningExecutions().values().stream().flatMap(l -> l.stream()).findFirst().get();
	}

	/** Completes the human task, and returns the reply. */
	private String complete() throws Exception {
		GJaxbTask task = this.entry(this.entryId("check"));
		GenericModelHelper.findProperty("Achieved", task.getNode().getProperty(), true).setValue("DONE");
		GJaxbUpdateTask done = new GJaxbUpdateTask();
		done.setDeployedTaskId(task.getDeployedTaskId());
		done.setTask(task);
		this.engine.getHumanTaskApi().updateTask(done);
		return XMLPrettyPrinter.print(this.reply.get());
	}

	private String entryId(String taskId) {
		return this.engine.getRunningExecutions().keySet().stream().flatMap(p -> p.getDeployedTasks().keySet().stream())
				.filter(n -> taskId.equals(n.getModel().getId())).map(n -> (String) n.getModel().getUserData("mongoTaskId")).findFirst().orElse(null);
	}

	private GJaxbTask entry(String id) throws Exception {
		GJaxbGetTask get = new GJaxbGetTask();
		get.setDeployedTaskId(id);
		return this.engine.getHumanTaskApi().getTask(get).getTask();
	}

	private long exchanges(String task) throws Exception {
		return StandIn.server().getExchanges().values().stream().filter(e -> this.process.equals(e.getProcessName()) && task.equals(e.getTaskName())).count();
	}

	private static GJaxbGenericModel model(String body) throws Exception {
		String xml = "<genericModel xmlns='http://www.gind.belmerix.fr/modeler/genericModel' xmlns:c='http://fr.belmerix.gind/collaborative-model'"
				+ " xmlns:u='http://fr.belmerix.gind/uml-model'>" + body + "</genericModel>";
		return XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
				GJaxbGenericModel.class);
	}

	private static String node(String id, String type, String name) {
		return "<node><id>" + id + "</id><type>c:" + type + "</type><property><name>name</name><value>" + name + "</value></property></node>";
	}

	private static String task(String id, String name) {
		return node(id, "Task", name).replace("</node>", "<property><name>type</name><value>Mediation</value></property>"
				+ "<property><name>operation</name><value>Empty</value></property></node>");
	}

	private static String compose(String node, String container) {
		return "<edge><id>compose_" + node + "</id><type>u:Compose</type><source>" + node + "</source><target>" + container + "</target></edge>";
	}

	private static String flow(String id, String source, String target) {
		return "<edge><id>" + id + "</id><type>c:Sequence_Flow</type><source>" + source + "</source><target>" + target + "</target></edge>";
	}
}
