/*
 * Extends the XML JAXB context so that each unmarshalled document is also passed through an
 * UnmarshallCompilerListener. After the normal JAXB parse, it reads the binder's element-to-object
 * association table by reflection. It calls the listener's before hook on every bound object, then
 * its after hook on every bound object. Plan edges gathered during a run go into a list that
 * callers read through getPlansEdges.
 */
package fr.belmerix.gind.workflow.engine.prio.compiler;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.workflow.engine.ProcessFactory;
import fr.belmerix.gind.workflow.engine.expression.ExpressionEvaluator;
import fr.belmerix.gind.workflow.engine.message.BindingInputMessageAdapter;
import fr.belmerix.gind.workflow.engine.message.BindingOutputMessageAdapter;
import fr.belmerix.gind.workflow.engine.partners.PartnerEvaluator;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import jakarta.xml.bind.Binder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.glassfish.jaxb.runtime.v2.runtime.AssociationMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PRIOJAXBContext extends XMLJAXBContext {

	private static Logger LOG = LoggerFactory.getLogger(PRIOJAXBContext.class.getName());

	private ProcessFactory processFactory = null;
	private ExpressionEvaluator expressionEvaluator = null;
	private PartnerEvaluator partnerEvaluator = null;
	private Class<? extends BindingInputMessageAdapter> inputMessageAdapterClass = null;
	private Class<? extends BindingOutputMessageAdapter> outputMessageAdapterClass = null;
	/**
	 * The listener gets this same list instance in the constructor, so edges it records are
	 * visible here without copying.
	 */
	private List<GJaxbEdge> plansEdges = new ArrayList<>();
	private UnmarshallCompilerListener listener = null;
	private GJaxbTDefinitions wsdl = null;

	public PRIOJAXBContext(ProcessFactory processFactory, ExpressionEvaluator expressionEvaluator, PartnerEvaluator partnerEvaluator,
			Class<? extends BindingInputMessageAdapter> inputMessageAdapterClass, Class<? extends BindingOutputMessageAdapter> outputMessageAdapterClass) {
		this.processFactory = processFactory;
		this.expressionEvaluator = expressionEvaluator;
		this.partnerEvaluator = partnerEvaluator;
		this.inputMessageAdapterClass = inputMessageAdapterClass;
		this.outputMessageAdapterClass = outputMessageAdapterClass;
		// Built once per context; the WSDL is not passed here because it can be set later, and it
		// is pushed in at each unmarshal instead.
		this.listener = new UnmarshallCompilerListener(this.processFactory, this.expressionEvaluator, this.partnerEvaluator, this.inputMessageAdapterClass,
				this.outputMessageAdapterClass, this.plansEdges);
	}

	public List<GJaxbEdge> getPlansEdges() {
		return this.plansEdges;
	}

	@Override
	public <T extends AbstractJaxbObject> T unmarshallDocument(Document doc, Class<T> clazz) throws Exception {
		// Clearing first keeps edges from an earlier document out of this run's results.
		this.plansEdges.clear();
		T root = super.unmarshallDocument(doc, clazz);
		// Pushed after parsing and before any listener hook; it stays null if setWsdl was never
		// called.
		this.listener.setWsdl(wsdl);
		// read the binder's internal element/object associations to run the compiler listener on each bound object
		Binder<Node> binder = root.getBinder();
		// The names "assoc" and "byElement" are private fields of the GlassFish JAXB runtime's
		// binder classes, so this works only with that implementation.
		AssociationMap<?> assoc = (AssociationMap<?>) ReflectionHelper.getPrivateFieldValue(binder.getClass(), binder, "assoc");
		Map<?, AssociationMap.Entry<?>> byElement = (Map<?, AssociationMap.Entry<?>>) ReflectionHelper.getPrivateFieldValue(assoc.getClass(), assoc,
				"byElement");
		// Two separate loops ensure every object's before hook runs before any after hook. Within
		// each loop, order follows the map's iteration order.
		for (Map.Entry<?, AssociationMap.Entry<?>> e : byElement.entrySet()) {
			// Every object gets the document root as its parent argument here.
			listener.beforeUnmarshal(e.getValue().inner(), root);
		}
		for (Map.Entry<?, AssociationMap.Entry<?>> e : byElement.entrySet()) {
			listener.afterUnmarshal(e.getValue().inner(), root);
		}

		return root;
	}

	/**
	 * Same flow as the overload above, but each object gets its entry's outer object as the parent
	 * argument.
	 */
	@Override
	public <T extends AbstractJaxbObject> T unmarshallDocument(Node doc) throws Exception {
		this.plansEdges.clear();
		T root = super.unmarshallDocument(doc);
		this.listener.setWsdl(wsdl);

		Binder<Node> binder = root.getBinder();
		AssociationMap<?> assoc = (AssociationMap<?>) ReflectionHelper.getPrivateFieldValue(binder.getClass(), binder, "assoc");
		Map<?, AssociationMap.Entry<?>> byElement = (Map<?, AssociationMap.Entry<?>>) ReflectionHelper.getPrivateFieldValue(assoc.getClass(), assoc,
				"byElement");
		for (Map.Entry<?, AssociationMap.Entry<?>> e : byElement.entrySet()) {
			listener.beforeUnmarshal(e.getValue().inner(), e.getValue().outer());
		}
		for (Map.Entry<?, AssociationMap.Entry<?>> e : byElement.entrySet()) {
			listener.afterUnmarshal(e.getValue().inner(), e.getValue().outer());
		}
		return root;
	}

	/**
	 * Takes effect on the next unmarshallDocument call.
	 */
	public void setWsdl(GJaxbTDefinitions wsdl) {
		this.wsdl = wsdl;
	}

}
