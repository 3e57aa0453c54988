/*
 * Base for workflow skills. It holds the node shared by every caller and the execution kept per
 * thread. Each thread must call setExecution before execute.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.skill;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;

public abstract class AbstractSkill {
    private Node node = null;
    /**
     * Per-thread storage, so one skill instance can serve several executions running on different
     * threads at once.
     */
    private final ThreadLocal<Execution> execution = new ThreadLocal<>();

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Execution getExecution() {
        return execution.get();
    }

    public void setExecution(Execution execution) {
        this.execution.set(execution);
    }

    public abstract void execute() throws Exception;
}
