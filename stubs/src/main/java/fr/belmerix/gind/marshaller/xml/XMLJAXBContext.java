// Stand-in for the platform's marshaller library: XML binding of the generated model classes (JAXB RI).
package fr.belmerix.gind.marshaller.xml;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;

import jakarta.xml.bind.Binder;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Binds XML documents to the generated model classes and back. Unmarshalling goes through a Binder on the
 * caller's own DOM, so that each bound object answers the very node it comes from.
 */
public class XMLJAXBContext {

	/** Every package of generated model classes. */
	public static final String CONTEXT_PATH = String.join(":", "fr.belmerix.gind.modeler.genericmodel", "fr.belmerix.gind.modeler.metamodel",
			"fr.belmerix.gind.models.process.simulation.results", "fr.belmerix.gind.indicators", "fr.belmerix.gind.process.instance",
			"fr.belmerix.gind.process", "fr.belmerix.gind.humantask", "fr.belmerix.gind.eventcommonsdata", "fr.belmerix.gind.processmonitoring.data",
			"fr.belmerix.gind.eventtype", "fr.belmerix.gind.gov.core_gov", "fr.belmerix.gind.gov.models_gov", "fr.belmerix.gind.sharedOptions",
			"fr.belmerix.gind.websocket.command.data", "gind.org.oasis_open.docs.wsn.b_2", "gind.org.w3._2005._08.addressing",
			"gind.org.w3._2001.xmlschema", "gind.org.xmlsoap.schemas.wsdl");

	private static XMLJAXBContext INSTANCE = null;

	private static JAXBContext context = null;

	public static synchronized XMLJAXBContext getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new XMLJAXBContext();
		}
		return INSTANCE;
	}

	public static synchronized JAXBContext getJAXBContext() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(CONTEXT_PATH, XMLJAXBContext.class.getClassLoader());
		}
		return context;
	}

	public <T extends AbstractJaxbObject> T unmarshallDocument(Document doc, Class<T> clazz) throws Exception {
		Binder<Node> binder = getJAXBContext().createBinder();
		T root;
		if (clazz.isAnnotationPresent(XmlRootElement.class)) {
			// a root element is bound as itself: no JAXB element around it among the binder's associations
			root = clazz.cast(binder.unmarshal(doc.getDocumentElement()));
		} else {
			JAXBElement<T> element = binder.unmarshal(doc.getDocumentElement(), clazz);
			root = element.getValue();
			root.setJaxbElement(element);
		}
		root.setBinder(binder);
		if (doc.getDocumentURI() != null) {
			root.setBaseURI(URI.create(doc.getDocumentURI()));
		}
		return root;
	}

	public <T extends AbstractJaxbObject> T unmarshallDocument(URL url, Class<T> clazz) throws Exception {
		Document doc;
		try (InputStream in = url.openStream()) {
			doc = DOMUtil.getInstance().parse(in);
		}
		doc.setDocumentURI(url.toString());
		T root = this.unmarshallDocument(doc, clazz);
		root.setBaseURI(url.toURI());
		return root;
	}

	@SuppressWarnings("unchecked")
	public <T extends AbstractJaxbObject> T unmarshallDocument(Node node) throws Exception {
		Binder<Node> binder = getJAXBContext().createBinder();
		Node element = node instanceof Document d ? d.getDocumentElement() : node;
		Object res = binder.unmarshal(element);
		T root;
		if (res instanceof JAXBElement<?> e) {
			root = (T) e.getValue();
			root.setJaxbElement(e);
		} else {
			root = (T) res;
		}
		root.setBinder(binder);
		return root;
	}

	/**
	 * @param o a JAXBElement, an object of a root element, or a model object that keeps its JAXB element
	 * @return a new document holding the marshalled object
	 */
	public Document marshallAnyElement(Object o) throws Exception {
		Object toMarshall = o;
		if (o instanceof AbstractJaxbObject j && !o.getClass().isAnnotationPresent(XmlRootElement.class) && j.getJaxbElement() != null) {
			toMarshall = j.getJaxbElement();
		}
		Document doc = DOMUtil.getInstance().newDocument();
		Marshaller marshaller = getJAXBContext().createMarshaller();
		marshaller.marshal(toMarshall, doc);
		return doc;
	}
}
