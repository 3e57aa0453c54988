// Stand-in for the platform's governance server: the core and models governance services on an embedded Neo4j graph.
package fr.belmerix.gind.standin;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.Entity;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each model node is a graph node keyed by its property modelNodeId (Neo4JId), labelled with its type
 * (Neo4JReqConstant), its statuses (ACTIVE when it has none), "instance" and the publish labels; each model edge
 * a relationship of its type keyed by modelEdgeId. Queries run for real; what they return in the selected
 * knowledge space is folded into one generic model with the model ids, types and statuses read back.
 */
public class Governance implements CoreGov, ModelsGov {

	private static final Logger LOG = LoggerFactory.getLogger(Governance.class);

	private static final String NODE_KEY = "modelNodeId";

	private static final String EDGE_KEY = "modelEdgeId";

	private static final String INSTANCE = "instance";

	/** The namespaces of the types, by label prefix. */
	private static final Map<String, String> NAMESPACES = Map.of(Neo4JReqConstant.collab(""), GenericModelHelper.collab("").getNamespaceURI(),
			Neo4JReqConstant.uml(""), "http://fr.belmerix.gind/uml-model", "core_", GenericModelHelper.CORE_NAMESPACE);

	private final File folder;

	private final DatabaseManagementService dbms;

	private final GraphDatabaseService db;

	public Governance() throws Exception {
		this.folder = Files.createTempDirectory("governance").toFile();
		this.dbms = new DatabaseManagementServiceBuilder(this.folder.toPath()).build();
		this.db = this.dbms.database("neo4j");
		Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
	}

	public void shutdown() {
		this.dbms.shutdown();
		FileUtils.deleteQuietly(this.folder);
	}

	/**
	 * Runs the query; what it returns in the selected knowledge space (all of it when none is selected) is folded
	 * into one generic model.
	 */
	@Override
	public GJaxbQueryResponse query(GJaxbQuery request) {
		GJaxbGenericModel model = new GJaxbGenericModel();
		GJaxbSelectedKnowledgeSpace space = request.getSelectedKnowledgeSpace();
		String suffix = space == null || space.getCollaborationName() == null || space.getKnowledgeName() == null ? "" : key("", space);
		Predicate<Node> inSpace = n -> String.valueOf(n.getProperty(NODE_KEY, "")).endsWith(suffix);
		try (Transaction tx = this.db.beginTx(); Result result = tx.execute(request.getQuery())) {
			Map<String, GJaxbNode> nodes = new LinkedHashMap<>();
			Map<String, GJaxbEdge> edges = new LinkedHashMap<>();
			result.forEachRemaining(row -> row.values().forEach(v -> fold(v, inSpace, nodes, edges)));
			model.getNode().addAll(nodes.values());
			model.getEdge().addAll(edges.values());
			tx.commit();
		}
		GJaxbQueryResponse response = new GJaxbQueryResponse();
		response.setSingle(new GJaxbQueryResponse.Single());
		response.getSingle().setGenericModel(model);
		return response;
	}

	@Override
	public void updateNode(GJaxbUpdateNode request) {
		GJaxbNode node = request.getNode();
		String key = key(node.getId(), request.getSelectedKnowledgeSpace());
		try (Transaction tx = this.db.beginTx()) {
			boolean found = tx.execute("match (n {" + NODE_KEY + ": $key}) set n += $props return n", Map.of("key", key, "props", properties(node.getProperty())))
					.hasNext();
			if (!found && Boolean.TRUE.equals(request.isCreateIfNotExist())) {
				this.merge(tx, node, key, List.of());
			}
			tx.commit();
		}
	}

	@Override
	public void publishSyncModel(GJaxbPublishSyncModel request) {
		this.publish(request.getGenericModel(), request.getSelectedKnowledgeSpace(), request.getPublishOptions());
	}

	public void publish(GJaxbGenericModel model, GJaxbSelectedKnowledgeSpace space, GJaxbPublishOptions options) {
		List<String> labels = options == null ? List.of() : options.getLabel();
		try (Transaction tx = this.db.beginTx()) {
			for (GJaxbNode node : model.getNode()) {
				this.merge(tx, node, key(node.getId(), space), labels);
			}
			for (GJaxbEdge edge : model.getEdge()) {
				if (edge.getSource() != null && edge.getTarget() != null) {
					tx.execute("match (s {" + NODE_KEY + ": $source}), (t {" + NODE_KEY + ": $target}) merge (s)-[r:" + quote(label(edge.getType())) + " {" + EDGE_KEY
							+ ": $key}]->(t) set r += $props",
							Map.of("source", key(edge.getSource().getId(), space), "target", key(edge.getTarget().getId(), space), "key", key(edge.getId(), space),
									"props", properties(edge.getProperty())));
				}
			}
			tx.commit();
		}
		LOG.info("[governance] published {} nodes and {} edges in {}/{}", model.getNode().size(), model.getEdge().size(), space.getCollaborationName(),
				space.getKnowledgeName());
	}

	@Override
	public void unpublishSyncModel(GJaxbUnpublishSyncModel request) {
		GJaxbSelectedKnowledgeSpace space = request.getSelectedKnowledgeSpace();
		GJaxbGenericModel model = request.getGenericModel();
		try (Transaction tx = this.db.beginTx()) {
			for (GJaxbEdge edge : model.getEdge()) {
				tx.execute("match ()-[r {" + EDGE_KEY + ": $key}]->() delete r", Map.of("key", key(edge.getId(), space)));
			}
			for (GJaxbNode node : model.getNode()) {
				tx.execute("match (n {" + NODE_KEY + ": $key}) detach delete n", Map.of("key", key(node.getId(), space)));
			}
			tx.commit();
		}
		LOG.info("[governance] unpublished {} nodes and {} edges from {}/{}", model.getNode().size(), model.getEdge().size(), space.getCollaborationName(),
				space.getKnowledgeName());
	}

	/**
	 * Creates the node of that key if needed, sets its properties and adds its labels.
	 */
	private void merge(Transaction tx, GJaxbNode node, String key, List<String> publishLabels) {
		List<String> labels = new ArrayList<>(publishLabels);
		labels.add(INSTANCE);
		labels.add(label(node.getType()));
		if (node.getStatus().isEmpty()) {
			labels.add(GJaxbStatusType.ACTIVE.name());
		}
		node.getStatus().forEach(s -> labels.add(s.name()));
		tx.execute("merge (n {" + NODE_KEY + ": $key}) set n += $props set n:" + String.join(":", labels.stream().map(Governance::quote).toList()),
				Map.of("key", key, "props", properties(node.getProperty())));
	}

	private static String key(String id, GJaxbSelectedKnowledgeSpace space) {
		return Neo4JId.createIdUsingCollaboration(id, space.getCollaborationName(), space.getKnowledgeName());
	}

	private static Map<String, Object> properties(List<GJaxbProperty> props) {
		Map<String, Object> map = new HashMap<>();
		props.stream().filter(p -> p.getValue() != null).forEach(p -> map.put(p.getName(), p.getValue()));
		return map;
	}

	private static String quote(String token) {
		return "`" + token.replace("`", "``") + "`";
	}

	private static String label(QName type) {
		return NAMESPACES.entrySet().stream().filter(e -> e.getValue().equals(type.getNamespaceURI())).map(e -> e.getKey() + type.getLocalPart()).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No graph label for the type " + type));
	}

	/**
	 * @return the type of a label, or null when the label is not a type
	 */
	private static QName type(String label) {
		return NAMESPACES.entrySet().stream().filter(e -> label.startsWith(e.getKey())).map(e -> new QName(e.getValue(), label.substring(e.getKey().length())))
				.findFirst().orElse(null);
	}

	/**
	 * Adds to the model what a returned value holds in the space: nodes, relationships (with their ends), paths,
	 * lists.
	 */
	private static void fold(Object value, Predicate<Node> inSpace, Map<String, GJaxbNode> nodes, Map<String, GJaxbEdge> edges) {
		if (value instanceof Node n) {
			if (inSpace.test(n)) {
				toNode(n, nodes);
			}
		} else if (value instanceof Relationship r && !edges.containsKey(r.getElementId()) && inSpace.test(r.getStartNode())
				&& inSpace.test(r.getEndNode())) {
			GJaxbEdge edge = new GJaxbEdge();
			edge.setId(Neo4JId.cleanId(String.valueOf(r.getProperty(EDGE_KEY, r.getElementId()))));
			edge.setType(type(r.getType().name()));
			edge.setSource(toNode(r.getStartNode(), nodes));
			edge.setTarget(toNode(r.getEndNode(), nodes));
			edge.getProperty().addAll(properties(r, EDGE_KEY));
			edges.put(r.getElementId(), edge);
		} else if (value instanceof Path p) {
			p.nodes().forEach(n -> fold(n, inSpace, nodes, edges));
			p.relationships().forEach(r -> fold(r, inSpace, nodes, edges));
		} else if (value instanceof Iterable<?> list) {
			list.forEach(v -> fold(v, inSpace, nodes, edges));
		}
	}

	private static GJaxbNode toNode(Node n, Map<String, GJaxbNode> nodes) {
		return nodes.computeIfAbsent(n.getElementId(), id -> {
			GJaxbNode node = new GJaxbNode();
			node.setId(Neo4JId.cleanId(String.valueOf(n.getProperty(NODE_KEY, id))));
			for (Label l : n.getLabels()) {
				if (type(l.name()) != null) {
					node.setType(type(l.name()));
				} else if (Arrays.stream(GJaxbStatusType.values()).anyMatch(s -> s.name().equals(l.name()))) {
					node.getStatus().add(GJaxbStatusType.valueOf(l.name()));
				}
			}
			node.getProperty().addAll(properties(n, NODE_KEY));
			return node;
		});
	}

	private static List<GJaxbProperty> properties(Entity e, String key) {
		return e.getAllProperties().entrySet().stream().filter(p -> !p.getKey().equals(key))
				.map(p -> GenericModelHelper.createProperty(p.getKey(), String.valueOf(p.getValue()))).toList();
	}
}
