package fr.belmerix.gind.workflow.engine.logger;

import fr.belmerix.gind.workflow.engine.Execution;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Logs a message about an execution, prefixed with its process instance and node.
 */
public class WFLogger {

	public static void log(Logger logger, Level level, Execution execution, String message, Map<String, String> data) {
		String node = execution.getCurrentNode() == null ? null : execution.getCurrentNode().getName();
		logger.atLevel(level).log("[{}][{}] {}{}", execution.getTopParent().getName(), node, message, data == null ? "" : " " + data);
	}
}
