package fr.belmerix.gind.workflow.engine.prio.compiler;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.workflow.engine.variable.VariableValueCloner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Value cloner for XML element variables: copies the element into a new
 * document via {@link DOMUtil} and returns the copy's root element.
 */
public class ElementVariableValueCloner implements VariableValueCloner {

	@Override
	public Object clone(Object parentValue) throws Exception {
		if (parentValue == null) {
			return null;
		}
		Element elmt = (Element) parentValue;
		Document doc = DOMUtil.getInstance().createDocumentFromElement(elmt);
		return doc.getDocumentElement();
	}
}
