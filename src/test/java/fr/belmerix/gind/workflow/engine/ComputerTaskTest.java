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
		// the example, its Good's endpoint address moved from port 9700 to the test's stand-in (the WSDL's own
		// address, http://localhost:9700/pricing, is served by no stand-in)
		Path example = this.tmp.resolve("computer");
		FileUtils.copyDirectory(new File("example/computer"), example.toFile());
		Path partners = example.resolve("context_partners.xml");
		Files.writeString(partners, Files.readString(partners).replace("http://localhost:9700/", StandIn.url("/")));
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

	private static GJaxbExchange exchange(String process, String taskName) throws Exception {
		return StandIn.server().getExchanges().values().stream()
				.filter(e -> e.getProcessName() != null && e.getProcessName().startsWith(process) && taskName.equals(e.getTaskName())).findFirst()
				.orElseThrow(() -> new AssertionError("no exchange of " + taskName));
	}
}
