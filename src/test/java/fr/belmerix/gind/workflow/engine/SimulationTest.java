package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.process.simulation.results.GJaxbIndicator;
import fr.belmerix.gind.models.process.simulation.results.GJaxbSimulationResults;
import fr.belmerix.gind.process.instance.GJaxbRunSyncResponse;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.workflow.engine.prio.compiler.PRIOCompiler;
import fr.belmerix.gind.workflow.engine.prio.deployer.PRIODeployer;
import fr.belmerix.gind.workflow.engine.prio.utils.ProcessInstanceIndicatorHelper;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * SIMULATION (indicators, dates, probability) and CALCULATION (objectives) on the plant process of the example:
 * cut (30 min, +40 late supplier, -10 buffer stock: 60) and weld ([40,70], max: 70) in parallel, then paint (20);
 * costs 100, 50, 10; qualities 0.9, 0.95, 1.
 */
public class SimulationTest {

	@TempDir
	Path tmp;

	/** Deploys the example's plant process on a new engine and runs the request: the reply's simulation results. */
	private GJaxbSimulationResults simulate(org.w3c.dom.Document request) throws Exception {
		return this.run(new File("example/simulation"), request).getSimulationResults();
	}

	/** Deploys the process folder on a new engine and runs the request: the reply. */
	private GJaxbRunSyncResponse run(File folder, org.w3c.dom.Document request) throws Exception {
		Engine engine = new Engine(StandIn.settings(this.tmp.resolve("repository"), true));
		String process = engine.deploy(folder).getServiceQName().getLocalPart();
		return XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().createDocumentFromElement(engine.run(process, request)),
				GJaxbRunSyncResponse.class);
	}

	/** A copy of the example's plant process, the text of its files changed by the edits (file, text, replacement, ...). */
	private File plant(String... edits) throws Exception {
		File folder = this.tmp.resolve("simulation").toFile();
		FileUtils.copyDirectory(new File("example/simulation"), folder);
		for (int i = 0; i < edits.length; i += 3) {
			Path file = folder.toPath().resolve(edits[i]);
			Files.writeString(file, Files.readString(file).replace(edits[i + 1], edits[i + 2]));
		}
		return folder;
	}

	/** The durations of the task in the simulation results, one for each time it ran. */
	private static List<String> durations(GJaxbSimulationResults results, String task) {
		return results.getSimulationOutputByProcess().getOuputByTasks().getNode().stream().filter(n -> n.getId().equals(task))
				.map(n -> GenericModelHelper.findProperty("duration", n.getProperty()).getValue()).toList();
	}

	private static String cutDuration(GJaxbSimulationResults results) {
		return durations(results, "cut").get(0);
	}

	@Test
	public void simulationComputesTheIndicatorsAlongThePathsTheDatesAndTheProbability() throws Exception {
		GJaxbSimulationResults results = this.simulate(DOMUtil.getInstance().parse(new File("example/requests/simulation.xml")));

		GJaxbIndicator duration = ProcessInstanceIndicatorHelper.findIndicator("duration", results.getSimulationOutputByProcess().getIndicator());
		assertEquals(90f, duration.getIndicatorValue().getSimulatedValue().getPrecise());
		assertEquals("weld paint", String.join(" ", duration.getLongestPath().getNode().stream().map(n -> n.getId()).toList()));
		assertEquals(160f, ProcessInstanceIndicatorHelper.findIndicator("cost", results.getSimulationOutputByProcess().getIndicator()).getIndicatorValue()
				.getSimulatedValue().getPrecise());
		assertEquals(0.855f, ProcessInstanceIndicatorHelper.findIndicator("quality", results.getSimulationOutputByProcess().getIndicator()).getIndicatorValue()
				.getSimulatedValue().getPrecise(), 0.0001f);
		assertEquals("60", cutDuration(results));
		assertEquals("2027-01-04T00:00", results.getStartDate().toGregorianCalendar().toZonedDateTime().toLocalDateTime().toString());
		assertEquals(90, java.time.Duration.between(results.getStartDate().toGregorianCalendar().toInstant(), results.getEndDate().toGregorianCalendar().toInstant())
				.toMinutes());
		assertEquals(0.5, results.getPotentialitiesProbability());
	}

	@Test
	public void aStartDateInTheRequestReplacesTheProjectBeginDate() throws Exception {
		org.w3c.dom.Document request = DOMUtil.getInstance().parse(new File("example/requests/simulation.xml"));
		Element type = (Element) request.getElementsByTagNameNS("http://www.gind.belmerix.fr/process/instance", "executionType").item(0);
		Element startDate = request.createElementNS(type.getNamespaceURI(), "pi:startDate");
		startDate.setTextContent("2027-02-01T08:00:00");
		type.getParentNode().insertBefore(startDate, type.getNextSibling());
		GJaxbSimulationResults results = this.simulate(request);

		assertEquals("2027-02-01T08:00", results.getStartDate().toGregorianCalendar().toZonedDateTime().toLocalDateTime().toString());
		assertEquals(90, java.time.Duration.between(results.getStartDate().toGregorianCalendar().toInstant(), results.getEndDate().toGregorianCalendar().toInstant())
				.toMinutes());
	}

	@Test
	public void theBufferStockReducesNothingWhenNoPotentialityIsChosen() throws Exception {
		org.w3c.dom.Document request = DOMUtil.getInstance().parse(new File("example/requests/simulation.xml"));
		request.getElementsByTagNameNS("http://www.gind.belmerix.fr/process/instance", "value").item(1).setTextContent("[]");

		assertEquals("30", cutDuration(this.simulate(request)));
	}

	@Test
	public void aProcedureReducesTheImpactOfEachOfItsEdgesOnItsTask() throws Exception {
		File folder = this.plant("objectives.xml", "<brokenEdge><sourceId>buffer</sourceId>", "<brokenEdge><sourceId>buffer</sourceId><targetId>weld</targetId>"
				+ "<edge><id>buffer_weld</id><type>c:Reduced_Impacts</type><property><name>kpi</name><value>{\"instance\": {\"id\": \"weld\"}, \"impact\": "
				+ "[{\"propertyName\": \"duration\", \"operator\": \"-\", \"indicatorValue\": {\"theoricValue\": {\"precise\": 5}}}]}</value></property>"
				+ "</edge></brokenEdge><brokenEdge><sourceId>buffer</sourceId>");
		GJaxbSimulationResults results = this.run(folder, DOMUtil.getInstance().parse(new File("example/requests/simulation.xml"))).getSimulationResults();

		assertEquals(List.of("60"), durations(results, "cut"));
		assertEquals(List.of("[35,65]"), durations(results, "weld"));
	}

	@Test
	public void aStrategyListedAfterAnotherCountsInTheProbability() throws Exception {
		org.w3c.dom.Document request = DOMUtil.getInstance().parse(new File("example/requests/simulation.xml"));
		request.getElementsByTagNameNS("http://www.gind.belmerix.fr/process/instance", "value").item(2).setTextContent("['Rush', 'Buffer stock']");

		assertEquals(0.5, this.simulate(request).getPotentialitiesProbability());
	}

	@Test
	public void aTaskSimulatedOnEachPassOfALoopGetsItsImpactsOnce() throws Exception {
		File folder = this.plant("simulation.prio", "<node><id>p2</id>", "<node><id>cutting</id><type>c:Scope</type><property><name>name</name><value>Cutting</value>"
				+ "</property><property><name>iterations</name><value>2</value></property></node><node><id>cutting_start</id><type>c:Start_Event</type><property>"
				+ "<name>name</name><value>Round starts</value></property></node><node><id>cutting_end</id><type>c:End_Event</type><property><name>name</name>"
				+ "<value>Round ends</value></property></node><node><id>p2</id>",
				"simulation.prio", "<source>cut</source><target>plant_process</target></edge>", "<source>cut</source><target>cutting</target></edge>"
						+ "<edge><id>compose_cutting</id><type>u:Compose</type><source>cutting</source><target>plant_process</target></edge>"
						+ "<edge><id>compose_cutting_start</id><type>u:Compose</type><source>cutting_start</source><target>cutting</target></edge>"
						+ "<edge><id>compose_cutting_end</id><type>u:Compose</type><source>cutting_end</source><target>cutting</target></edge>"
						+ "<edge><id>f_round</id><type>c:Sequence_Flow</type><source>cutting_start</source><target>cut</target><property><name>nature</name><value>Functional</value></property></edge>"
						+ "<edge><id>f_cut</id><type>c:Sequence_Flow</type><source>cut</source><target>cutting_end</target><property><name>nature</name><value>Functional</value></property></edge>",
				"simulation.prio", "<source>p1</source><target>cut</target>", "<source>p1</source><target>cutting</target>",
				"simulation.prio", "<source>cut</source><target>p2</target>", "<source>cutting</source><target>p2</target>");

		assertEquals(List.of("60", "60"), durations(this.run(folder, DOMUtil.getInstance().parse(new File("example/requests/simulation.xml"))).getSimulationResults(), "cut"));
	}

	@Test
	public void aBeginDateWithoutTimeStartsTheSimulationAndTheCalculationOnThatDay() throws Exception {
		File folder = this.plant("project.xml", "2027-01-04T08:00:00", "2027-01-04");

		assertEquals("2027-01-04T00:00", this.run(folder, DOMUtil.getInstance().parse(new File("example/requests/simulation.xml"))).getSimulationResults()
				.getStartDate().toGregorianCalendar().toZonedDateTime().toLocalDateTime().toString());
		assertEquals("built", ((Element) this.run(folder, DOMUtil.getInstance().parse(new File("example/requests/calculation.xml"))).getOutputData().getAny().get(0))
				.getTextContent());
	}

	@Test
	public void calculationStartsOnTheProjectBeginDateAndAppliesTheRisksOnTheObjectives() throws Exception {
		File folder = new File("example/simulation");
		GJaxbGenericModel project = XMLJAXBContext.getInstance().unmarshallDocument(new File(folder, "project.xml").toURI().toURL(), GJaxbGenericModel.class);
		GJaxbGenericModel risks = XMLJAXBContext.getInstance().unmarshallDocument(new File(folder, "objectives.xml").toURI().toURL(), GJaxbGenericModel.class);
		Process process = new PRIOCompiler().compile(DOMUtil.getInstance().parse(new File(folder, "simulation.prio")),
				PRIODeployer.getDefaultPrioProcessWSDL("plant", this.tmp.resolve("plant/plant.wsdl").toFile()), project, risks, null, null, new URL[0],
				"Plant collab", "Plant ks")[0];
		Execution instance = new Execution("plant_1");
		instance.start(process, SOAPHandler.extractPayload(DOMUtil.getInstance().parse(new File("example/requests/calculation.xml"))));

		assertEquals("2027-01-04T00:00",
				((XMLGregorianCalendar) instance.getContext().get("startDate")).toGregorianCalendar().toZonedDateTime().toLocalDateTime().toString());
		// the late supplier multiplies the steel needed by 1.5
		assertEquals("150.0", ((Element) instance.getVariableValue("steel_objective_quantity").getValue(instance)).getTextContent());
	}
}
