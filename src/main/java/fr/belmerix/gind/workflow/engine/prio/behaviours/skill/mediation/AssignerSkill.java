/*
 * Runs the assignments set up on a mediation node's model. The "Input Properties" value is read as
 * a JSON array of rows, and each row becomes a property list with name, value and metaModel
 * entries. The row's name picks how its value table is used: XPath assignments go to the process
 * expression evaluator, an XSL table with any rows throws, and Java method rows call a reflected
 * method on two evaluated elements. Rows with any other name are skipped.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.engine.expression.Expression;
import fr.belmerix.gind.workflow.engine.expression.xpath.XPathAssignementExpression;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.AbstractSkill;
import fr.belmerix.gind.workflow.engine.prio.compiler.UnmarshallCompilerListener;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.w3c.dom.Element;

public class AssignerSkill extends AbstractSkill {

    @Override
    public void execute() throws Exception {
        try {
            GJaxbNode model = getNode().getModel();
            GJaxbProperty prop = GenericModelHelper.findProperty("Input Properties", model.getProperty());
            // A missing, empty or blank value skips all assignments, so the skill does nothing.
            if (prop.getValue() != null && !prop.getValue().trim().isEmpty()) {
                JSONArray array = new JSONArray(prop.getValue());
                for (int i = 0; i < array.length(); i++) {
                    // Each element of the outer array must itself be a JSON array, or getJSONArray
                    // throws.
                    JSONArray arrayProps = array.getJSONArray(i);
                    List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(arrayProps);

                    // Retrieve name and value properties...
                    GJaxbProperty nameChildProp = GenericModelHelper.findProperty("name", props);
                    GJaxbProperty valueChildProp = GenericModelHelper.findProperty("value", props);
                    GJaxbProperty metaModelInProp = GenericModelHelper.findProperty("metaModel", props);
                    UnmarshallCompilerListener.convertMetaModelPropertyToObject(metaModelInProp);

                    // Names are compared exactly, so a different case or extra spaces match no
                    // branch and the row is ignored.
                    if (nameChildProp.getValue().equals("XPATH Assignements")) {
                        // The row's value is itself JSON text for a nested table; each table row
                        // holds one assignment in its own "value" property.
                        JSONArray tableAssign = new JSONArray(valueChildProp.getValue());
                        for (int j = 0; j < tableAssign.length(); j++) {
                            JSONArray rowAssign = tableAssign.getJSONArray(j);
                            List<GJaxbProperty> propsAssign = GenericModelHelper.convertJSONArrayToPropertyList(rowAssign);
                            String assignement = GenericModelHelper.findProperty("value", propsAssign).getValue();
                            // The parsed left and right parts go to the evaluator with the current
                            // execution and node, one row at a time in table order, so a later row
                            // sees what earlier rows wrote.
                            XPathAssignementExpression assign = new XPathAssignementExpression(assignement);
                            ((ProcessBehaviour) getNode().getProcess().getBehaviour()).getExpressionEvaluator().affect(getExecution(), getNode(), assign.getLeft(), assign.getRight());
                        }
                    } else if (nameChildProp.getValue().equals("XSL Files")) {
                        // XSL assignments are not supported yet: fail on the first row
                        JSONArray tableAssign = new JSONArray(valueChildProp.getValue());
                        // An empty XSL table passes without error; any row stops the whole skill
                        // with an exception.
                        if (tableAssign.length() > 0) {
                            JSONArray rowAssign = tableAssign.getJSONArray(0);
                            GenericModelHelper.convertJSONArrayToPropertyList(rowAssign);
                            throw new Exception("Not implemented !!!");
                        }
                    } else if (nameChildProp.getValue().equals("Java Methods")) {
                        // Each row names a class and method and gives two XPath expressions for
                        // source and destination.
                        JSONArray tableAssign = new JSONArray(valueChildProp.getValue());
                        for (int j = 0; j < tableAssign.length(); j++) {
                            JSONArray rowAssign = tableAssign.getJSONArray(j);
                            List<GJaxbProperty> propsAssign = GenericModelHelper.convertJSONArrayToPropertyList(rowAssign);
                            String packageName = GenericModelHelper.findProperty("package", propsAssign).getValue();
                            String className = GenericModelHelper.findProperty("class", propsAssign).getValue();
                            String methodName = GenericModelHelper.findProperty("method", propsAssign).getValue();
                            String xpath_source = GenericModelHelper.findProperty("xpath_source", propsAssign).getValue();
                            String xpath_destination = GenericModelHelper.findProperty("xpath_destination", propsAssign).getValue();

                            // Instantiate the assigner class and find its (Element, Element) method.
                            Object assigner = Class.forName(packageName + "." + className).getConstructor().newInstance();
                            // The method must be public and take exactly two Element parameters.
                            Method method = ReflectionHelper.getPublicMethod(assigner.getClass(), methodName, new Class[] {Element.class, Element.class});

                            // Both expressions are evaluated against the current execution and
                            // node; a result that is not an Element fails the cast.
                            Element source = (Element) ((ProcessBehaviour) getNode().getProcess().getBehaviour()).getExpressionEvaluator().evaluateAsNode(getExecution(), new Expression(xpath_source), getNode());
                            Element destination = (Element) ((ProcessBehaviour) getNode().getProcess().getBehaviour()).getExpressionEvaluator().evaluateAsNode(getExecution(), new Expression(xpath_destination), getNode());

                            // The source goes first and the destination second.
                            method.invoke(assigner, source, destination);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Errors are rethrown unchanged, so the caller sees the original exception.
            throw e;
        }
    }
}
