package fr.belmerix.gind.workflow.engine.prio.utils;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.belmerix.gind.models.process.simulation.results.GJaxbIndicator;

import java.util.List;

import org.junit.jupiter.api.Test;

public class ProcessInstanceIndicatorHelperTest {

	@Test
	public void findIndicatorReturnsTheIndicatorOfThatNameOrNull() {
		GJaxbIndicator duration = new GJaxbIndicator();
		duration.setName("duration");
		GJaxbIndicator cost = new GJaxbIndicator();
		cost.setName("cost");
		List<GJaxbIndicator> indicators = List.of(duration, cost);

		assertSame(cost, ProcessInstanceIndicatorHelper.findIndicator("cost", indicators));
		assertNull(ProcessInstanceIndicatorHelper.findIndicator("quality", indicators));
	}
}
