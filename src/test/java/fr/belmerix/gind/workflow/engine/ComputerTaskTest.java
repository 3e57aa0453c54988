package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.eventcommonsdata.GJaxbDirectionType;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

public class ComputerTaskTest {

	@TempDir
	Path tmp;

	@Test
	public void callsTheOperationOfTheGoodThenRunsTheCycleOfTheMachine() throws Exception {
		Path example = this.example();
		// computePrice also has an output, quantity, that the reply carries
		Path prio = example.resolve("computer.prio");
		Files.writeString(prio, Files.readString(prio).replace("<value>computePrice</value></property>", "<value>computePrice</value></property><property><name>Output Properties</name>"
				+ "<value>[[{\"name\": \"name\", \"value\": \"quantity\"}, {\"name\": \"value\", \"value\": \"\"}, {\"name\": \"metaModel\", \"value\": \"{\\\"name\\\": \\\"quantity\\\", \\\"type\\\": \\\"number\\\"}\"}]]</value></property>"));

		Engine engine = new Engine(StandIn.settings(this.tmp.resolve("repository"), true));
		String process = engine.deploy(example.toFile()).getServiceQName().getLocalPart();
		CompletableFuture<Element> run = StandIn.runAsync(engine, process, "example/requests/computer.xml");

		// while the press runs, the output of computePrice holds the quantity of the reply
		Execution pressing = null;
		while (pressing == null && !run.isDone()) {
			pressing = engine.getRunningExecutions().values().stream().flatMap(l -> l.stream())
					.filter(e -> e.getCurrentNode() != null && e.getCurrentNode().getName().startsWith("Press the parts")).findFirst().orElse(null);
			Thread.sleep(100);
		}
		assertEquals("0", ((Element) pressing.getVariableValue("computePrice__outputs").getValue(pressing)).getTextContent());
		String reply = XMLPrettyPrinter.print(run.get());
		assertTrue(reply.contains(">priced</status>"), reply);

		// the call of computePrice went through the monitored sender: a default instance of its input element,
		// which the stand-in echoed back (the exchange ends with the response)
		GJaxbExchange call = exchange(process, "computePrice");
		assertEquals(GJaxbDirectionType.OUT, call.getDirection());
		assertTrue(call.getContent().contains("<computePrice xmlns=\"http://www.gind.belmerix.fr/example/pricing\">"), call.getContent());
		assertTrue(call.getContent().contains("<quantity>0</quantity>"), call.getContent());

		// the task without a WSDL is the cycle of its machine: recorded, its to-do entry started and ended 1 s apart
		assertEquals("Done by the machine Press", exchange(process, "Press the parts").getContent());
		Node press = engine.getRunningExecutions().keySet().stream().filter(p -> p.getName().equals(process))
				.flatMap(p -> p.getDeployedTasks().keySet().stream()).filter(n -> n.getName().startsWith("Press the parts")).findFirst().orElseThrow();
		GJaxbGetTask get = new GJaxbGetTask();
		get.setDeployedTaskId((String) press.getModel().getUserData("mongoTaskId"));
		GJaxbNode entry = engine.getHumanTaskApi().getTask(get).getTask().getNode();
		assertEquals("DONE", GenericModelHelper.findProperty("Achieved", entry.getProperty()).getValue());
		Duration cycle = Duration.between(LocalDateTime.parse(GenericModelHelper.findProperty("start", entry.getProperty()).getValue()),
				LocalDateTime.parse(GenericModelHelper.findProperty("end", entry.getProperty()).getValue()));
		assertTrue(cycle.toMillis() >= 1000, cycle.toString());
	}

	@Test
	public void callsTheOperationOfANearGoodWhenItsOwnGoodHasNoWsdl() throws Exception {
		// computePrice belongs to the pricing desk, which has no wsdl property but is Near a cashier (no wsdl, no
		// relationship) and the pricer (the example's WSDL)
		Path example = this.example();
		Path partners = example.resolve("context_partners.xml");
		Files.writeString(partners, Files.readString(partners).replace("</genericModel>", """
				<node><id>desk</id><type>c:Good</type><property><name>name</name><value>Pricing desk</value></property><property><name>endpoint address</name><value>%s</value></property>
				  <brokenEdges xmlns:core="http://fr.belmerix.gind/core-model"><brokenEdge><sourceId>desk</sourceId><targetId>cashier</targetId><edge><id>near_cashier</id><type>core:Near</type></edge></brokenEdge>
				  <brokenEdge><sourceId>desk</sourceId><targetId>pricer</targetId><edge><id>near_pricer</id><type>core:Near</type></edge></brokenEdge></brokenEdges></node>
				<node><id>cashier</id><type>c:Good</type><property><name>name</name><value>Cashier</value></property></node>
				</genericModel>""".formatted(StandIn.url("/functions/desk"))));
		Path prio = example.resolve("computer.prio");
		Files.writeString(prio, Files.readString(prio).replace("<targetId>pricer</targetId>", "<targetId>desk</targetId>"));

		Engine engine = new Engine(StandIn.settings(this.tmp.resolve("repository"), true));
		String process = engine.deploy(example.toFile()).getServiceQName().getLocalPart();
		String reply = XMLPrettyPrinter.print(StandIn.runAsync(engine, process, "example/requests/computer.xml").get());
		assertTrue(reply.contains(">priced</status>"), reply);
		assertTrue(exchange(process, "computePrice").getContent().contains("<quantity>0</quantity>"));
	}

	@Test
	public void callsTheOperationWhateverTheTaskInputsHoldInTheirVariable() throws Exception {
		// an assignment gives computePrice the order received as inputs: its items are qualified, its discounts
		// (a table without rows) and its note (without a value) are not there
		Path example = this.example();
		Path prio = example.resolve("computer.prio");
		Files.writeString(prio, Files.readString(prio)
				.replace("<value>Order received</value></property><property><name>Input Properties</name><value>[", """
						<value>Order received</value></property><property><name>Input Properties</name><value>[[{"name": "name", "value": "order"}, {"name": "value", "value": ""}, {"name": "metaModel", "value": "{\\"name\\": \\"order\\", \\"type\\": \\"text\\"}"}], """)
				.replace("<value>computePrice</value></property>", """
						<value>computePrice</value></property><property><name>Input Properties</name><value>[\
						[{"name": "name", "value": "items"}, {"name": "value", "value": "[]"}, {"name": "metaModel", "value": "{\\"name\\": \\"items\\", \\"type\\": \\"table\\", \\"objectModel\\": {\\"metaProperty\\": [{\\"name\\": \\"item\\", \\"type\\": \\"text\\"}]}}"}], \
						[{"name": "name", "value": "discounts"}, {"name": "value", "value": "[]"}, {"name": "metaModel", "value": "{\\"name\\": \\"discounts\\", \\"type\\": \\"table\\", \\"objectModel\\": {\\"metaProperty\\": [{\\"name\\": \\"rate\\", \\"type\\": \\"number\\"}]}}"}], \
						[{"name": "name", "value": "note"}, {"name": "value", "value": null}, {"name": "metaModel", "value": "{\\"name\\": \\"note\\", \\"type\\": \\"text\\"}"}]]</value></property>""")
				.replace("<source>received</source><target>price</target>", "<source>received</source><target>take</target>")
				.replace("</genericModel>", """
						<node><id>take</id><type>c:Task</type><property><name>name</name><value>Take the order</value></property><property><name>type</name><value>Mediation</value></property><property><name>operation</name><value>Assignment</value></property><property><name>Input Properties</name><value>[[{"name": "name", "value": "XPATH Assignements"}, {"name": "value", "value": "[[{\\"name\\": \\"value\\", \\"value\\": \\"$computePrice__inputs = $order\\"}]]"}, {"name": "metaModel", "value": "{\\"name\\": \\"XPATH Assignements\\", \\"type\\": \\"table\\", \\"objectModel\\": {\\"metaProperty\\": [{\\"name\\": \\"value\\", \\"type\\": \\"text\\"}]}}"}]]</value></property></node>
						<edge><id>compose_take</id><type>u:Compose</type><source>take</source><target>pricing_process</target></edge>
						<edge><id>plans_take</id><type>c:Plans</type><source>production</source><target>take</target></edge>
						<edge><id>f0</id><type>c:Sequence_Flow</type><source>take</source><target>price</target><property><name>nature</name><value>Functional</value></property></edge>
						</genericModel>"""));
		Path request = this.tmp.resolve("computer.xml");
		Files.writeString(request, Files.readString(Path.of("example/requests/computer.xml")).replace("<quantity>5</quantity>",
				"<quantity>5</quantity><order><o:items xmlns:o=\"http://www.gind.belmerix.fr/example/order\"><o:item>bolt</o:item></o:items></order>"));

		Engine engine = new Engine(StandIn.settings(this.tmp.resolve("repository"), true));
		String process = engine.deploy(example.toFile()).getServiceQName().getLocalPart();
		String reply = XMLPrettyPrinter.print(StandIn.runAsync(engine, process, request.toString()).get());
		assertTrue(reply.contains(">priced</status>"), reply);
	}

	/**
	 * @return a copy of the example, its Goods' endpoint addresses moved from port 9700 to the test's stand-in (the
	 *         WSDL's own address, http://localhost:9700/pricing, is served by no stand-in)
	 */
	private Path example() throws Exception {
		Path example = this.tmp.resolve("computer");
		FileUtils.copyDirectory(new File("example/computer"), example.toFile());
		Path partners = example.resolve("context_partners.xml");
		Files.writeString(partners, Files.readString(partners).replace("http://localhost:9700/", StandIn.url("/")));
		return example;
	}

	private static GJaxbExchange exchange(String process, String taskName) throws Exception {
		return StandIn.server().getExchanges().values().stream()
				.filter(e -> e.getProcessName() != null && e.getProcessName().startsWith(process) && taskName.equals(e.getTaskName())).findFirst()
				.orElseThrow(() -> new AssertionError("no exchange of " + taskName));
	}
}
