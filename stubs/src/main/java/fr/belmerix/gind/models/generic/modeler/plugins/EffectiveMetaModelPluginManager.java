// Stand-in for the platform's meta model plug-ins: concept inheritance and creation of concept instances.
package fr.belmerix.gind.models.generic.modeler.plugins;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

/**
 * The concepts of the effective meta models. No effective meta model ships with this program, so no concept
 * inherits another.
 */
public class EffectiveMetaModelPluginManager {

	private static final EffectiveMetaModelPluginManager INSTANCE = new EffectiveMetaModelPluginManager();

	public static EffectiveMetaModelPluginManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the concepts the type inherits from, never null
	 */
	public List<GJaxbConceptType> getInherits(QName type) {
		return new ArrayList<>();
	}

	/**
	 * @return a new node of that concept: a fresh id, the type and an empty name
	 */
	public GJaxbNode createNodeConcept(QName type) {
		GJaxbNode node = new GJaxbNode();
		node.setId(type.getLocalPart() + "_" + UUID.randomUUID());
		node.setType(type);
		GJaxbProperty name = new GJaxbProperty();
		name.setName("name");
		node.getProperty().add(name);
		return node;
	}
}
