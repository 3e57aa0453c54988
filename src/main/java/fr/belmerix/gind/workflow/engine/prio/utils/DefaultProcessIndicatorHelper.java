/*
 * Finds the first indicator in a list whose model name equals the given name, or returns null when
 * none matches.
 */
package fr.belmerix.gind.workflow.engine.prio.utils;

import fr.gind.emac.defaultprocess.data.GJaxbIndicator;

import java.util.List;

public class DefaultProcessIndicatorHelper {

    public static GJaxbIndicator findIndicator(String name, List<GJaxbIndicator> params) {
        for (GJaxbIndicator indicator : params) {
            // Calling equals on name means an indicator whose model name is null simply fails to
            // match.
            if (name.equals(indicator.getModel().getName())) {
                return indicator;
            }
        }
        return null;
    }
}
