// Stand-in for the platform's core governance service: its port type (Cypher queries, node updates).
package fr.belmerix.gind.gov.core_gov;

/**
 * The graph of the collaborations' knowledge spaces.
 */
public interface CoreGov {

	String NAMESPACE = "http://www.gind.belmerix.fr/gov/core-gov";

	/**
	 * Runs the Cypher query; the nodes and relationships returned are folded into one generic model.
	 */
	GJaxbQueryResponse query(GJaxbQuery request) throws Exception;

	/**
	 * Sets the properties of the node of that id in the knowledge space.
	 */
	void updateNode(GJaxbUpdateNode request) throws Exception;
}
