// Stand-in for the platform's XML Schema library: builds a default XML instance of a declared element.
package fr.belmerix.gind.schema10;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;

import gind.org.w3._2001.xmlschema.GJaxbAnnotated;
import gind.org.w3._2001.xmlschema.GJaxbComplexType;
import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.w3._2001.xmlschema.GJaxbExplicitGroup;
import gind.org.w3._2001.xmlschema.GJaxbFormChoice;
import gind.org.w3._2001.xmlschema.GJaxbLocalElement;
import gind.org.w3._2001.xmlschema.GJaxbSchema;
import gind.org.w3._2001.xmlschema.GJaxbTopLevelElement;

import jakarta.xml.bind.JAXBElement;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates one of each particle of a declaration: elements of complex types hold their sequence, elements
 * of XML Schema simple types hold the default value or a neutral one.
 */
public class XSD2XMLImpl {

	private static final XSD2XMLImpl INSTANCE = new XSD2XMLImpl();

	private static final Set<String> NUMBERS = Set.of("int", "integer", "long", "short", "byte", "float", "double", "decimal", "nonNegativeInteger",
			"positiveInteger", "nonPositiveInteger", "negativeInteger", "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte");

	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	private XSD2XMLImpl() {
		this.factory.setNamespaceAware(true);
	}

	public static XSD2XMLImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * @param decl the declaration of the element
	 * @param defaultValue the text of its simple-typed elements, or null for a neutral value
	 * @param ownerDoc the document of the new element, or null for a new one
	 * @param mgr the manager that resolves element references and named complex types
	 * @return the new element, not attached
	 */
	public Element generateElement(GJaxbElement decl, String defaultValue, Document ownerDoc, XSDSchemaManager mgr) {
		Document doc = ownerDoc != null ? ownerDoc : this.newDocument();
		return this.generate(decl, this.findSchema(decl, mgr), decl instanceof GJaxbTopLevelElement, defaultValue, doc, mgr);
	}

	private Element generate(GJaxbElement decl, GJaxbSchema schema, boolean topLevel, String defaultValue, Document doc, XSDSchemaManager mgr) {
		if (decl.getRef() != null) {
			GJaxbElement target = mgr.getElement(decl.getRef());
			return this.generate(target, this.findSchema(target, mgr), true, defaultValue, doc, mgr);
		}
		boolean qualified = topLevel || GJaxbFormChoice.QUALIFIED.equals(schema.getElementFormDefault());
		Element element = doc.createElementNS(qualified ? schema.getTargetNamespace() : null, decl.getName());
		GJaxbComplexType complexType = decl.getComplexType();
		GJaxbSchema typeSchema = schema;
		QName type = decl.getType();
		if (complexType == null && type != null && !XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type.getNamespaceURI())) {
			complexType = mgr.getComplexType(type);
			typeSchema = complexType == null ? schema : this.findSchema(complexType, mgr);
		}
		if (complexType != null) {
			if (complexType.getSequence() != null) {
				this.generateParticles(element, complexType.getSequence(), false, typeSchema, defaultValue, doc, mgr);
			}
		} else if (type != null) {
			element.setTextContent(defaultValue != null ? defaultValue : neutralValue(type));
		}
		return element;
	}

	/**
	 * Appends one of each particle of a sequence, the first one of a choice.
	 */
	private void generateParticles(Element parent, GJaxbExplicitGroup group, boolean choice, GJaxbSchema schema, String defaultValue, Document doc,
			XSDSchemaManager mgr) {
		for (JAXBElement<? extends GJaxbAnnotated> particle : group.getParticle()) {
			if (particle.getValue() instanceof GJaxbLocalElement e) {
				parent.appendChild(this.generate(e, schema, false, defaultValue, doc, mgr));
			} else {
				this.generateParticles(parent, (GJaxbExplicitGroup) particle.getValue(), "choice".equals(particle.getName().getLocalPart()), schema,
						defaultValue, doc, mgr);
			}
			if (choice) {
				return;
			}
		}
	}

	private static String neutralValue(QName type) {
		if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type.getNamespaceURI())) {
			return "";
		}
		if (NUMBERS.contains(type.getLocalPart())) {
			return "0";
		}
		return switch (type.getLocalPart()) {
			case "boolean" -> "false";
			case "dateTime" -> OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
			default -> "";
		};
	}

	/**
	 * @return the schema enclosing a declaration: through its natural parents when it was unmarshalled, else
	 *         the one of the manager that holds it
	 */
	private GJaxbSchema findSchema(AbstractJaxbObject declaration, XSDSchemaManager mgr) {
		for (AbstractJaxbObject o = declaration; o != null; o = o.getNaturalParent()) {
			if (o instanceof GJaxbSchema schema) {
				return schema;
			}
		}
		return mgr.getSchemaOf(declaration.findTopParent());
	}

	private synchronized Document newDocument() {
		try {
			return this.factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
