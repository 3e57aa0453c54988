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
