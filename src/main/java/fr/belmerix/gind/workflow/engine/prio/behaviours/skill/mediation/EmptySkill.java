/*
 * Skill with no effect on the process: when its node has a model, it only logs that model's name
 * property at trace level.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.AbstractSkill;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptySkill extends AbstractSkill {
    private static Logger LOG = LoggerFactory.getLogger(EmptySkill.class.getName());

    @Override
    public void execute() throws Exception {
        // A node without a model logs nothing and still finishes normally.
        if (getNode().getModel() != null) {
            LOG.trace("execute task: {}", GenericModelHelper.findProperty("name", getNode().getModel().getProperty()).getValue());
        }
    }
}
