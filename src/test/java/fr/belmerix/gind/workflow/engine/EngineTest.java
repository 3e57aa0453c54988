package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.service.HumantaskSOAPImpl;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.process.GJaxbDeployResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

public class EngineTest {

	@TempDir
	Path tmp;

	/** An engine on the README's example, with its own human task service. */
	private Engine engine() throws Exception {
		return new Engine(StandIn.settings(this.tmp.resolve("repository"), true));
	}

	@Test
	public void deployRenamesTheProcessAndWritesItsWsdlAndSchemasBesideIt() throws Exception {
		GJaxbDeployResult result = this.engine().deploy(new File("example/order"));

		assertTrue(result.getServiceQName().getLocalPart().startsWith("Order__d_deployment_"), result.getServiceQName().toString());
		File deployed = this.tmp.resolve("repository/order/order").toFile();
		assertTrue(new File(deployed, "order.wsdl").exists());
		assertTrue(new File(deployed, "../schema/ProcessInstanceData.xsd").exists());
		assertTrue(new File(deployed, "../generated/generated/generated/schema/genericModel.xsd").exists());
	}

	@Test
	public void aFolderWithATwoCharacterNameDeploys() throws Exception {
		File folder = this.tmp.resolve("c1").toFile();
		FileUtils.copyDirectory(new File("example/order"), folder);

		assertTrue(this.engine().deploy(folder).getServiceQName().getLocalPart().startsWith("Order__d_deployment_"));
	}

	@Test
	public void stepsDetailingATaskAreLeftOutOfTheProcess() throws Exception {
		String steps = task("look", "Look at the order") + task("sign", "Sign the order")
				+ "<edge><id>compose_look</id><type>u:Compose</type><source>look</source><target>check</target></edge>"
				+ "<edge><id>compose_sign</id><type>u:Compose</type><source>sign</source><target>check</target></edge>"
				+ "<edge><id>f_steps</id><type>c:Sequence_Flow</type><source>look</source><target>sign</target></edge>";

		assertTrue(this.deployOrderWith("</genericModel>", steps + "</genericModel>").getServiceQName().getLocalPart().startsWith("Order__d_deployment_"));
	}

	@Test
	public void twoSpecialisedTasksShareThePlansEdgeOfTheirTask() throws Exception {
		String second = task("check//spec//2", "Check the order again") + "<edge><id>compose_check2</id><type>u:Compose</type>"
				+ "<source>check//spec//2</source><target>order_process</target></edge>";

		assertTrue(this.deployOrderWith(">check<", ">check//spec//1<", "</genericModel>", second + "</genericModel>").getServiceQName().getLocalPart()
				.startsWith("Order__d_deployment_"));
	}

	@Test
	public void aTableInputWithoutValueDeploys() throws Exception {
		String inputs = "<value>Human</value></property><property><name>Input Properties</name><value>[";
		String meta = "{'name': 'lines', 'type': 'table', 'objectModel': {'metaProperty': [{'name': 'item', 'type': 'text'}]}}".replace("'", "\\\"");
		String lines = "[{\"name\": \"name\", \"value\": \"lines\"}, {\"name\": \"metaModel\", \"value\": \"" + meta + "\"}], ";

		assertTrue(this.deployOrderWith(inputs, inputs + lines).getServiceQName().getLocalPart().startsWith("Order__d_deployment_"));
	}

	/** Deploys a copy of the README's example whose model has each of its texts replaced by the text after it. */
	private GJaxbDeployResult deployOrderWith(String... replacements) throws Exception {
		File folder = this.tmp.resolve("changed").toFile();
		FileUtils.copyDirectory(new File("example/order"), folder);
		File prio = new File(folder, "order.prio");
		String model = FileUtils.readFileToString(prio, StandardCharsets.UTF_8);
		for (int i = 0; i < replacements.length; i += 2) {
			model = model.replace(replacements[i], replacements[i + 1]);
		}
		FileUtils.writeStringToFile(prio, model, StandardCharsets.UTF_8);
		return this.engine().deploy(folder);
	}

	private static String task(String id, String name) {
		return "<node><id>" + id + "</id><type>c:Task</type><property><name>name</name><value>" + name + "</value></property>"
				+ "<property><name>type</name><value>Human</value></property></node>";
	}

	@Test
	public void runHandsTheInputsToTheHumanTaskAndRepliesTheEndEventOutputs() throws Exception {
		Engine engine = this.engine();
		String process = engine.deploy(new File("example/order")).getServiceQName().getLocalPart();
		CompletableFuture<Element> reply = StandIn.runAsync(engine, process, "example/requests/orchestration.xml");

		// the to-do entry deployed for the human task is activated with the quantity the mediation task gave it
		HumantaskSOAPImpl todo = (HumantaskSOAPImpl) LocalRegistry.getInstance().findWSImplementation(HumantaskSOAPImpl.class);
		GJaxbTask task = null;
		while (task == null || task.getExecutionInstanceId() == null) {
			Thread.sleep(100);
			Node check = engine.getRunningExecutions().values().stream().flatMap(l -> l.stream()).map(e -> e.getCurrentNode())
					.filter(n -> n != null && n.getName().startsWith("Check the order")).findFirst().orElse(null);
			if (check != null) {
				GJaxbGetTask get = new GJaxbGetTask();
				get.setDeployedTaskId((String) check.getModel().getUserData("mongoTaskId"));
				task = todo.getTask(get).getTask();
			}
		}
		assertTrue(GenericModelHelper.findProperty("Input Properties", task.getNode().getProperty()).getValue().contains("\"5\""));

		GenericModelHelper.findProperty("Achieved", task.getNode().getProperty(), true).setValue("DONE");
		GJaxbUpdateTask done = new GJaxbUpdateTask();
		done.setDeployedTaskId(task.getDeployedTaskId());
		done.setTask(task);
		todo.updateTask(done);

		String output = XMLPrettyPrinter.print(reply.get());
		assertTrue(output.contains(">checked</status>"), output);
	}
}
