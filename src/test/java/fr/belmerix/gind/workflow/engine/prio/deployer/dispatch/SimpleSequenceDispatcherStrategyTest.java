package fr.belmerix.gind.workflow.engine.prio.deployer.dispatch;

import static org.junit.jupiter.api.Assertions.assertSame;

import fr.belmerix.gind.process.GJaxbDeployResult;

import java.util.List;

import org.junit.jupiter.api.Test;

public class SimpleSequenceDispatcherStrategyTest {

	@Test
	public void nextGoesRoundRobinOverTheCopiesOfAProcess() {
		GJaxbDeployResult process = new GJaxbDeployResult();
		GJaxbDeployResult copy1 = new GJaxbDeployResult();
		GJaxbDeployResult copy2 = new GJaxbDeployResult();
		GJaxbDeployResult copy3 = new GJaxbDeployResult();
		SimpleSequenceDispatcherStrategy strategy = new SimpleSequenceDispatcherStrategy();
		strategy.getDeployProcessesAdresses().put(process, List.of(copy1, copy2, copy3));

		assertSame(copy1, strategy.next(process));
		assertSame(copy2, strategy.next(process));
		assertSame(copy3, strategy.next(process));
		assertSame(copy1, strategy.next(process));
	}
}
