package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.engine.prio.compiler.PRIOCompiler;
import fr.belmerix.gind.workflow.engine.prio.deployer.PRIODeployer;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExecutionTest {

	@TempDir
	Path tmp;

	@Test
	public void forkJoinDeadBranchAndScopeIterations() throws Exception {
		Document model = DOMUtil.getInstance().parse(new File(getClass().getResource("/engine/flow.prio").toURI()));
		GJaxbTDefinitions wsdl = PRIODeployer.getDefaultPrioProcessWSDL("flow", this.tmp.resolve("flow/flow.wsdl").toFile());
		Process process = new PRIOCompiler().compile(model, wsdl, new GJaxbGenericModel(), new GJaxbGenericModel(), new GJaxbGenericModel(),
				new GJaxbGenericModel(), new URL[0], "Test collab", "Test ks")[0];
		Document request = DOMUtil.getInstance().parse(new ByteArrayInputStream(("<pi:runSync xmlns:pi='http://www.gind.belmerix.fr/process/instance'>"
				+ "<pi:executionType>ORCHESTRATION</pi:executionType><pi:inputData><trace/></pi:inputData></pi:runSync>").getBytes(StandardCharsets.UTF_8)));

		Execution instance = new Execution("instance_1");
		Element reply = instance.start(process, request);

		assertEquals("runSyncResponse", reply.getLocalName());
		assertEquals(Execution.Status.ENDED, instance.getStatus());
		String trace = ((Element) instance.getVariableValue("trace").getValue(instance)).getTextContent().trim();
		// Pack ran after Prepare on its own copy of Prepare__inputs (whatever the Check branch did to its copy), the
		// dead branch never ran, the join went on once, and the scope body ran twice
		assertEquals("Prepare Pack:initial Repeat Repeat", trace);
		// the copy the Check branch changed is merged back at the join
		Element prepareInputs = (Element) instance.getVariableValue("Prepare__inputs").getValue(instance);
		assertEquals("checked", DOMUtil.getInstance().findElementsByNameWithoutNS(prepareInputs, "note", false).get(0).getTextContent());
	}
}
