// Stand-in for the platform's generic modeler: helpers over the nodes, edges and properties of generic models.
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode.BrokenEdges.BrokenEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.rio.PluginCollaborativeModel;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class GenericModelHelper {

	/** The namespace of the core concepts and relations (Near...). */
	public static final String CORE_NAMESPACE = "http://fr.belmerix.gind/core-model";

	/** The relation of a contained node (source) to its container (target). */
	private static final String COMPOSE = "Compose";

	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> props) {
		if (props != null) {
			for (GJaxbProperty p : props) {
				if (name.equals(p.getName())) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * @param createIfMissing when true, a property of that name is added to the list if there is none
	 */
	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> props, boolean createIfMissing) {
		GJaxbProperty p = findProperty(name, props);
		if (p == null && createIfMissing) {
			p = createProperty(name, null);
			props.add(p);
		}
		return p;
	}

	public static GJaxbProperty createProperty(String name, String value) {
		GJaxbProperty p = new GJaxbProperty();
		p.setName(name);
		p.setValue(value);
		return p;
	}

	/**
	 * @return the value of the node's property "name", or null
	 */
	public static String getName(GJaxbNode node) {
		GJaxbProperty p = findProperty("name", node.getProperty());
		return p == null ? null : p.getValue();
	}

	/**
	 * @param row an array of {"name": ..., "value": ...}; a value that is not a string is kept as its JSON text
	 */
	public static List<GJaxbProperty> convertJSONArrayToPropertyList(JSONArray row) {
		List<GJaxbProperty> props = new ArrayList<>();
		for (int i = 0; i < row.length(); i++) {
			JSONObject cell = row.getJSONObject(i);
			Object value = cell.opt("value");
			props.add(createProperty(cell.getString("name"), value == null || JSONObject.NULL.equals(value) ? null : value.toString()));
		}
		return props;
	}

	public static QName collab(String localPart) {
		return new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, localPart);
	}

	public static QName core(String localPart) {
		return new QName(CORE_NAMESPACE, localPart);
	}

	/**
	 * @return the node of that id, ids of the governance (suffixed with "_c__...") matching their model id
	 */
	public static GJaxbNode findNodeById(String id, List<GJaxbNode> nodes) {
		for (GJaxbNode n : nodes) {
			if (id.equals(n.getId())) {
				return n;
			}
		}
		for (GJaxbNode n : nodes) {
			if (cleanId(id).equals(cleanId(n.getId()))) {
				return n;
			}
		}
		return null;
	}

	private static String cleanId(String id) {
		return id.contains("_c__") ? id.substring(0, id.indexOf("_c__")) : id;
	}

	public static List<BrokenEdge> findBrokenEdgesByType(QName type, List<BrokenEdge> bes) {
		List<BrokenEdge> res = new ArrayList<>();
		for (BrokenEdge be : bes) {
			if (be.getEdge() != null && type.equals(be.getEdge().getType())) {
				res.add(be);
			}
		}
		return res;
	}

	public static BrokenEdge findFirstBrokenEdgeOfType(QName type, List<BrokenEdge> bes) {
		List<BrokenEdge> res = findBrokenEdgesByType(type, bes);
		return res.isEmpty() ? null : res.get(0);
	}

	public static List<GJaxbEdge> findEdgesByType(QName type, List<GJaxbEdge> edges) {
		return edges.stream().filter(e -> type.equals(e.getType())).toList();
	}

	/**
	 * @return the direct container of the child in the model (the target of its Compose edge), or null
	 */
	public static GJaxbNode findFirstParent(GJaxbNode child, GJaxbGenericModel model) {
		List<GJaxbNode> containers = new ArrayList<>();
		for (GJaxbEdge e : model.getEdge()) {
			if (isCompose(e) && e.getSource() != null && e.getTarget() != null && child.getId().equals(e.getSource().getId())) {
				containers.add(e.getTarget());
			}
		}
		// the innermost container: the one that contains none of the others
		for (GJaxbNode c : containers) {
			boolean containsAnother = model.getEdge().stream().anyMatch(e -> isCompose(e) && e.getTarget() == c && containers.contains(e.getSource()));
			if (!containsAnother) {
				return c;
			}
		}
		return null;
	}

	private static boolean isCompose(GJaxbEdge e) {
		return e.getType() != null && COMPOSE.equals(e.getType().getLocalPart());
	}

	/**
	 * @return a copy of the node: its own properties, status and broken edges
	 */
	public static GJaxbNode cloneNode(GJaxbNode node) {
		GJaxbNode clone = new GJaxbNode();
		clone.setId(node.getId());
		clone.setType(node.getType());
		clone.getStatus().addAll(node.getStatus());
		node.getProperty().forEach(p -> clone.getProperty().add(createProperty(p.getName(), p.getValue())));
		if (node.isSetBrokenEdges()) {
			clone.setBrokenEdges(new GJaxbNode.BrokenEdges());
			for (BrokenEdge be : node.getBrokenEdges().getBrokenEdge()) {
				BrokenEdge cbe = new BrokenEdge();
				cbe.setSourceId(be.getSourceId());
				cbe.setTargetId(be.getTargetId());
				cbe.setEdge(be.getEdge() == null ? null : cloneEdge(be.getEdge()));
				clone.getBrokenEdges().getBrokenEdge().add(cbe);
			}
		}
		clone.setGeolocation(node.getGeolocation());
		return clone;
	}

	/**
	 * @return a copy of the edge with its own properties, pointing at the same source and target
	 */
	public static GJaxbEdge cloneEdge(GJaxbEdge edge) {
		GJaxbEdge clone = new GJaxbEdge();
		clone.setId(edge.getId());
		clone.setType(edge.getType());
		clone.setSource(edge.getSource());
		clone.setTarget(edge.getTarget());
		edge.getProperty().forEach(p -> clone.getProperty().add(createProperty(p.getName(), p.getValue())));
		return clone;
	}

	/**
	 * @return a deep copy of a model object, through its XML form
	 */
	public static <T> T clone(T obj, Class<T> clazz) throws Exception {
		JAXBContext context = XMLJAXBContext.getJAXBContext();
		DOMResult xml = new DOMResult();
		context.createMarshaller().marshal(new JAXBElement<>(new QName("clone"), clazz, obj), xml);
		Node root = ((org.w3c.dom.Document) xml.getNode()).getDocumentElement();
		return context.createUnmarshaller().unmarshal(root, clazz).getValue();
	}
}
