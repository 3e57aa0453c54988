package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Gateways, joins, scope iterations and procedure flows: the flows process of the example, run once for an order
 * of 200 with the procedure Careful; what ran is read from the monitoring exchanges.
 */
public class FlowsTest {

	private static List<GJaxbExchange> exchanges;

	@BeforeAll
	static void run() throws Exception {
		Engine engine = new Engine(StandIn.settings(Files.createTempDirectory("repository"), true));
		String process = engine.deploy(new File("example/flows")).getServiceQName().getLocalPart();
		engine.run(process, DOMUtil.getInstance().parse(new File("example/requests/flows.xml")));
		// the exchanges are sent while the instance runs, the last ones after it
		for (int i = 0; i < 100 && contents("Iterations done 2 / 2") == 0; i++) {
			Thread.sleep(100);
			exchanges = StandIn.server().getExchanges().values().stream().filter(e -> process.equals(e.getProcessName())).toList();
		}
	}

	private static long ran(String task) {
		return exchanges.stream().filter(e -> task.equals(e.getTaskName())).count();
	}

	private static long contents(String content) {
		return exchanges == null ? 0 : exchanges.stream().filter(e -> content.equals(e.getContent())).count();
	}

	@Test
	public void exclusiveGatewayFollowsTheTrueConditionTheOtherwiseNegationOrTheDefaultFlow() {
		assertEquals(1, ran("Big order"));
		assertEquals(0, ran("Small order"));
		assertEquals(0, ran("Audit"));
		assertEquals(1, ran("No audit"));
	}

	@Test
	public void parallelAndInclusiveBranchesRunAndTheirJoinsGoOnOnce() {
		assertEquals(1, ran("Pack"));
		assertEquals(1, ran("Invoice"));
		assertEquals(1, ran("Gift wrap"));
		assertEquals(0, ran("Insurance"));
		assertEquals(1, ran("Ship"));
	}

	@Test
	public void scopeBodyRunsItsIterationsWithTheirExchanges() {
		assertEquals(2, ran("Pack a box"));
		assertEquals(1, contents("Iteration 1 / 2"));
		assertEquals(1, contents("Iteration 2 / 2"));
		assertEquals(1, contents("Iterations done 2 / 2"));
	}

	@Test
	public void onlyTheAdjustmentFlowsOfTheNamedProceduresAreFollowed() {
		assertEquals(1, ran("Careful check"));
		assertEquals(0, ran("Rush label"));
	}
}
