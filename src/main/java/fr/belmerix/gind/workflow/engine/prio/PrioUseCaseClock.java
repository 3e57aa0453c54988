package fr.belmerix.gind.workflow.engine.prio;

import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;

import java.time.LocalDateTime;

public final class PrioUseCaseClock {

    private PrioUseCaseClock() {
    }

    public static LocalDateTime now(final Node node) {
        final String[] useCase = useCase(node);
        return useCase == null ? LocalDateTime.now() : UseCaseClock.localDateTime(useCase[0], useCase[1]);
    }

    public static String[] useCase(final Node node) {
        if (node == null || node.getProcess() == null || !(node.getProcess().getBehaviour() instanceof final ProcessBehaviour behaviour)) {
            return null;
        }
        final GJaxbGenericModel processModel = behaviour.getProcessModel();
        if (processModel == null || processModel.getGlobalProperties() == null) {
            return null;
        }

        final GJaxbProperty collaboration = GenericModelHelper.findProperty("collaborationName", processModel.getGlobalProperties().getProperty());
        final GJaxbProperty knowledgeSpace = GenericModelHelper.findProperty("knowledgeSpaceName", processModel.getGlobalProperties().getProperty());
        return collaboration == null || knowledgeSpace == null ? null : new String[]{collaboration.getValue(), knowledgeSpace.getValue()};
    }
}
