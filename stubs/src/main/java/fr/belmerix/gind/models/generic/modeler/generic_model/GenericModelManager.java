// Stand-in for the platform's generic modeler: lookups over one or more generic models.
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.marshaller.AbstractManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.xml.namespace.QName;

/**
 * Answers each question from the models as they are when it is asked (models may be filled after the
 * manager is built).
 */
public class GenericModelManager extends AbstractManager<GJaxbGenericModel> {

	private final List<GJaxbGenericModel> models;

	private WSDLDefinitionsManager wsdlDefinitionsManager = null;

	public GenericModelManager(GJaxbGenericModel... models) {
		this(Mode.LAZY, models);
	}

	public GenericModelManager(Mode mode, GJaxbGenericModel... models) {
		this.models = Arrays.stream(models).filter(Objects::nonNull).toList();
	}

	public List<GJaxbNode> getNodesByType(QName type) {
		List<GJaxbNode> res = new ArrayList<>();
		this.models.forEach(m -> m.getNode().stream().filter(n -> type.equals(n.getType())).forEach(res::add));
		return res;
	}

	/**
	 * @return the model holding the node (the very object, else a node of the same id), or null
	 */
	public GJaxbGenericModel findModelForNode(GJaxbNode node) {
		for (GJaxbGenericModel m : this.models) {
			if (m.getNode().stream().anyMatch(n -> n == node)) {
				return m;
			}
		}
		for (GJaxbGenericModel m : this.models) {
			if (m.getNode().stream().anyMatch(n -> n.getId().equals(node.getId()))) {
				return m;
			}
		}
		return null;
	}

	public List<GJaxbEdge> findInputEdgesOfNode(GJaxbNode node) {
		return this.findEdges(e -> same(e.getTarget(), node));
	}

	public List<GJaxbEdge> findOutputEdgesOfNode(GJaxbNode node) {
		return this.findEdges(e -> same(e.getSource(), node));
	}

	private List<GJaxbEdge> findEdges(Predicate<GJaxbEdge> filter) {
		List<GJaxbEdge> res = new ArrayList<>();
		this.models.forEach(m -> m.getEdge().stream().filter(filter).forEach(res::add));
		return res;
	}

	private static boolean same(GJaxbNode a, GJaxbNode b) {
		return a != null && (a == b || a.getId().equals(b.getId()));
	}

	public void setWsdlDefinitionsManager(WSDLDefinitionsManager wsdlDefinitionsManager) {
		this.wsdlDefinitionsManager = wsdlDefinitionsManager;
	}
}
