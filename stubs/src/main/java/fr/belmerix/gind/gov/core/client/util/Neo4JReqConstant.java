// Stand-in for the platform's governance client: the graph labels of model types.
package fr.belmerix.gind.gov.core.client.util;

/**
 * A type of the collaborative model is the label collab_[local name] in the graph, one of the UML model
 * uml_[local name].
 */
public class Neo4JReqConstant {

	public static String collab(String localName) {
		return "collab_" + localName;
	}

	public static String uml(String localName) {
		return "uml_" + localName;
	}
}
