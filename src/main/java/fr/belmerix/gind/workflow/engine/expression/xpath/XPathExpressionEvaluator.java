package fr.belmerix.gind.workflow.engine.expression.xpath;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.expression.Expression;
import fr.belmerix.gind.workflow.engine.expression.ExpressionEvaluator;
import fr.belmerix.gind.workflow.engine.variable.VariableValue;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;

/**
 * XPath 1.0 over the variables of an execution: $name is the value of the variable name ($order/quantity).
 */
public class XPathExpressionEvaluator implements ExpressionEvaluator {

	private GJaxbGenericModel definition = null;

	@Override
	public void setDefinition(GJaxbGenericModel definition) {
		this.definition = definition;
	}

	/**
	 * The node the left expression designates gets the value of the right one: the content of the node it
	 * designates, or its text.
	 */
	@Override
	public void affect(Execution execution, Node node, String left, String right) throws Exception {
		org.w3c.dom.Node target = this.evaluateAsNode(execution, new Expression(left), node);
		if (target == null) {
			throw new Exception("Nothing to assign to: " + left);
		}
		org.w3c.dom.Node source = null;
		try {
			source = this.evaluateAsNode(execution, new Expression(right), node);
		} catch (XPathExpressionException notANodeSet) {
			// a value, not a node
		}
		if (source instanceof Element from && target instanceof Element to) {
			while (to.getFirstChild() != null) {
				to.removeChild(to.getFirstChild());
			}
			for (org.w3c.dom.Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
				to.appendChild(to.getOwnerDocument().importNode(n, true));
			}
		} else {
			target.setTextContent(source != null ? source.getTextContent() : (String) this.xpath(execution).evaluate(right, DOMUtil.getInstance().newDocument(), XPathConstants.STRING));
		}
	}

	@Override
	public org.w3c.dom.Node evaluateAsNode(Execution execution, Expression expression, Node node) throws Exception {
		return (org.w3c.dom.Node) this.xpath(execution).evaluate(expression.getExpression(), DOMUtil.getInstance().newDocument(), XPathConstants.NODE);
	}

	private XPath xpath(Execution execution) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setXPathVariableResolver((QName name) -> {
			VariableValue v = execution.getVariableValue(name.getLocalPart());
			return v == null ? null : v.getValue(execution);
		});
		return xpath;
	}
}
