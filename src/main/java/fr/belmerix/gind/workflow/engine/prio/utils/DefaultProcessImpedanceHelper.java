/*
 * Finds the impedance in a list whose model name equals the given name.
 */
package fr.belmerix.gind.workflow.engine.prio.utils;

import fr.gind.emac.defaultprocess.data.GJaxbImpedance;

import java.util.List;

public class DefaultProcessImpedanceHelper {
    public static GJaxbImpedance findImpedance(String name, List<GJaxbImpedance> params) {
        for (GJaxbImpedance impedance : params) {
            if (name.equals(impedance.getModel().getName())) {
                // The first match wins, so later entries with the same name are ignored.
                return impedance;
            }
        }
        // Null when the list is empty or nothing matches.
        return null;
    }
}
