// Stand-in for the platform's XML Schema library: finds declarations in schemas and in the schemas they import or include.
package fr.belmerix.gind.schema10;

import fr.belmerix.gind.marshaller.xml.LoadedDocuments;

import gind.org.w3._2001.xmlschema.GJaxbAnnotated;
import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.w3._2001.xmlschema.GJaxbImport;
import gind.org.w3._2001.xmlschema.GJaxbInclude;
import gind.org.w3._2001.xmlschema.GJaxbSchema;
import gind.org.w3._2001.xmlschema.GJaxbTopLevelComplexType;
import gind.org.w3._2001.xmlschema.GJaxbTopLevelElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.xml.namespace.QName;

/**
 * Looks declarations up in the given schemas as they are at the time of the question (callers add
 * declarations after building the manager), and in the schemas they import or include, each loaded once.
 */
public class XSDSchemaManager {

	private final GJaxbSchema[] schemas;

	/** The imported and included schemas. */
	private final LoadedDocuments<GJaxbSchema> loaded = new LoadedDocuments<>(GJaxbSchema.class);

	public XSDSchemaManager(GJaxbSchema... schemas) {
		this.schemas = schemas;
	}

	/**
	 * @return the top-level element of that name in a schema of that target namespace, or null
	 */
	public GJaxbElement getElement(QName name) {
		return this.find(name, GJaxbTopLevelElement.class, GJaxbElement::getName);
	}

	GJaxbTopLevelComplexType getComplexType(QName name) {
		return this.find(name, GJaxbTopLevelComplexType.class, GJaxbTopLevelComplexType::getName);
	}

	/**
	 * @return the schema that holds this top-level declaration, or null
	 */
	GJaxbSchema getSchemaOf(Object declaration) {
		for (GJaxbSchema schema : this.getSchemas()) {
			if (schema.getSimpleTypeOrComplexTypeOrGroup().stream().anyMatch(d -> d == declaration)) {
				return schema;
			}
		}
		return null;
	}

	private <T extends GJaxbAnnotated> T find(QName name, Class<T> kind, Function<T, String> nameOf) {
		for (GJaxbSchema schema : this.getSchemas()) {
			if (name.getNamespaceURI().equals(Objects.requireNonNullElse(schema.getTargetNamespace(), ""))) {
				for (GJaxbAnnotated declaration : schema.getSimpleTypeOrComplexTypeOrGroup()) {
					if (kind.isInstance(declaration) && name.getLocalPart().equals(nameOf.apply(kind.cast(declaration)))) {
						return kind.cast(declaration);
					}
				}
			}
		}
		return null;
	}

	/**
	 * @return the given schemas, then the ones they import or include, recursively
	 */
	private List<GJaxbSchema> getSchemas() {
		List<GJaxbSchema> all = new ArrayList<>();
		for (GJaxbSchema schema : this.schemas) {
			this.collect(schema, all);
		}
		return all;
	}

	private void collect(GJaxbSchema schema, List<GJaxbSchema> all) {
		if (all.stream().anyMatch(s -> s == schema)) {
			return;
		}
		all.add(schema);
		for (GJaxbAnnotated reference : schema.getIncludeOrImport()) {
			String location = reference instanceof GJaxbImport i ? i.getSchemaLocation() : ((GJaxbInclude) reference).getSchemaLocation();
			if (location != null) {
				GJaxbSchema target = this.loaded.get(schema.getBaseURI(), location);
				if (reference instanceof GJaxbInclude) {
					target.setTargetNamespace(schema.getTargetNamespace());
				}
				this.collect(target, all);
			}
		}
	}
}
