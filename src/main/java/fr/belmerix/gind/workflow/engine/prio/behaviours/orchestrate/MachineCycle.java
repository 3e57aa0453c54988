package fr.belmerix.gind.workflow.engine.prio.behaviours.orchestrate;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.boundary.PreventiveTakeover;
import fr.belmerix.gind.workflow.engine.prio.boundary.TodoListEntries;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fixed time a Machine takes to process the Task it is assigned (the
 * "cycle time"). A Task without an assigned machine, or a machine without a
 * cycle time, completes immediately.
 */
public final class MachineCycle {
	private static final Logger LOG = LoggerFactory.getLogger(MachineCycle.class.getName());

	public static final String DONE_BY_MACHINE = "Done by the machine";

	private MachineCycle() {
	}

	/** The Machine the Task is assigned to through a Belongs_To relationship. */
	public static GJaxbNode machine(Node taskNode) {
		if (!(taskNode.getModel() instanceof GJaxbNode task) || task.getBrokenEdges() == null) {
			return null;
		}

		if (!(taskNode.getProcess().getBehaviour() instanceof ProcessBehaviour process) || process.getFunctionModel() == null) {
			return null;
		}

		List<GJaxbNode.BrokenEdges.BrokenEdge> belongsTo = GenericModelHelper.findBrokenEdgesByType(GenericModelHelper.collab("Belongs_To"), task.getBrokenEdges().getBrokenEdge());

		if (belongsTo == null || belongsTo.isEmpty()) {
			return null;
		}

		return GenericModelHelper.findNodeById(belongsTo.get(0).getTargetId(), process.getFunctionModel().getNode());
	}

	/**
	 * True when no Machine is assigned, or when neither the assigned Machine nor
	 * any node reachable from it through Near relationships has a "wsdl"
	 * property.
	 */
	public static boolean hasNoWsdl(Node taskNode) {
		GJaxbNode machine = machine(taskNode);

		if (machine == null) {
			return true;
		}

		GJaxbGenericModel functionModel = ((ProcessBehaviour) taskNode.getProcess().getBehaviour()).getFunctionModel();

		return !hasWsdl(machine, functionModel, new HashSet<>());
	}

	private static boolean hasWsdl(GJaxbNode good, GJaxbGenericModel functionModel, Set<String> visited) {
		if (good == null || !visited.add(good.getId())) {
			return false;
		}

		GJaxbProperty wsdl = GenericModelHelper.findProperty("wsdl", good.getProperty());

		if (wsdl != null && wsdl.getValue() != null && !wsdl.getValue().isBlank()) {
			return true;
		}

		if (good.getBrokenEdges() == null) {
			return false;
		}

		for (GJaxbNode.BrokenEdges.BrokenEdge near : GenericModelHelper.findBrokenEdgesByType(GenericModelHelper.core("Near"), good.getBrokenEdges().getBrokenEdge())) {
			if (hasWsdl(GenericModelHelper.findNodeById(near.getTargetId(), functionModel.getNode()), functionModel, visited)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs the cycle of the Task on its Machine. Blocks the executor thread for
	 * the cycle time, then records the exchange and marks the task as done.
	 * Fails if the process is stopped or crashes during the cycle.
	 */
	public static void run(Execution execution, Node taskNode) throws Exception {
		GJaxbNode machine = machine(taskNode);
		double seconds = cycleTime(machine);
		String machineName = machine != null ? GenericModelHelper.getName(machine) : "no machine";

		TodoListEntries.started(execution, taskNode);
		LOG.info("[MACHINE] {} : cycle of {} s on {}", taskNode.getName(), seconds, machineName);

		long end = System.currentTimeMillis() + Math.round(seconds * 1000);

		while (System.currentTimeMillis() < end) {
			Execution.Status status = execution.getTopParent().getStatus();

			// abort the cycle if the process was stopped or crashed
			if (status == Execution.Status.STOPPED || status == Execution.Status.CRASHED) {
				throw new Exception(taskNode.getName() + " : process " + status + " during the machine cycle");
			}

			Thread.sleep(Math.min(500, Math.max(1, end - System.currentTimeMillis())));
		}

		PreventiveTakeover.saveExchange(execution, taskNode, DONE_BY_MACHINE + " " + machineName, taskNode);
		TodoListEntries.done(execution, taskNode);
	}

	static double cycleTime(GJaxbNode machine) {
		GJaxbProperty cycle = machine != null ? GenericModelHelper.findProperty("cycle time", machine.getProperty()) : null;

		if (cycle == null || cycle.getValue() == null || cycle.getValue().isBlank()) {
			return 0;
		}

		try {
			return Math.max(0, Double.parseDouble(cycle.getValue().trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
