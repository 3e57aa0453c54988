/*
 * Skill that blocks the calling thread for a configured number of milliseconds, logging debug
 * messages to the workflow execution before and after the pause.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.engine.logger.WFLogger;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.AbstractSkill;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class SleepSkill extends AbstractSkill {

    private static Logger LOG = LoggerFactory.getLogger(SleepSkill.class.getName());
    /**
     * The 200 default is always replaced, since the sole constructor assigns the argument.
     */
    private long timeInMs = 200;

    public SleepSkill(long timeInMs) throws Exception {
        this.timeInMs = timeInMs;
    }

    @Override
    public void execute() throws Exception {
        // The task name is traced only when the node carries a model.
        if (getNode().getModel() != null) {
            LOG.trace("execute task: {}", GenericModelHelper.findProperty("name", getNode().getModel().getProperty()).getValue());
        }
        WFLogger.log(LOG, Level.DEBUG, getExecution(), "Sleep " + timeInMs + " ms", null);
        // A negative value makes Thread.sleep throw IllegalArgumentException, and an interrupt
        // propagates InterruptedException; either way the ending message is skipped.
        Thread.sleep(timeInMs);
        WFLogger.log(LOG, Level.DEBUG, getExecution(), "Sleep behaviour ended.", null);
    }
}
