/*
 * Merges a float indicator from a child execution into its parent by keeping the larger value. The
 * path list stored under "currentPath_" plus the variable name is taken from the side that wins.
 * That path is then written into both executions, so the indicator and its path stay paired.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.simulate.variables;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.variable.VariableValueMerger;

import java.util.List;

public class MostBigVariableValuesMergerForMinMax implements VariableValueMerger {

    public Object merge(String variableName, Execution childExecution, Object childValue, Execution parentExecution, Object parentValue, int numberOfMerge) throws Exception {
        Float childMinMaxIndicator = (Float) childValue;
        Float parentMinMaxIndicator = (Float) parentValue;

        List<GJaxbNode> childPath = (List<GJaxbNode>) childExecution.getVariableValue(("currentPath_" + variableName)).getValue(childExecution);
        List<GJaxbNode> parentPath = (List<GJaxbNode>) parentExecution.getVariableValue(("currentPath_" + variableName)).getValue(parentExecution);
        Float newMinMaxIndicator = childMinMaxIndicator;

        List<GJaxbNode> newPath = childPath;
        // Only a strictly greater parent wins, so on a tie the child keeps both value and path:
        // child 3.0 and parent 3.0 return the child's 3.0 and path. Both values must be non-null
        // Floats, since the comparison unboxes them.
        if (parentMinMaxIndicator > childMinMaxIndicator) {
            newMinMaxIndicator = parentMinMaxIndicator;
            newPath = parentPath;
        }
        parentExecution.assignVariableValue("currentPath_" + variableName, newPath);
        childExecution.assignVariableValue("currentPath_" + variableName, newPath);
        return newMinMaxIndicator;
    }
}
