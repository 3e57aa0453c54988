// Stand-in for the platform's governance client: the graph keys of model nodes.
package fr.belmerix.gind.gov.core.client.util;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;

/**
 * A model node of a knowledge space is keyed in the graph by its id, the collaboration and the knowledge space.
 */
public class Neo4JId {

	private static final String COLLABORATION_TAG = "_c__";

	/**
	 * @return id_c__collaboration_k__knowledgeSpace, the names made friendly
	 */
	public static String createIdUsingCollaboration(String id, String collaborationName, String knowledgeSpaceName) {
		return id + COLLABORATION_TAG + RegExpHelper.toRegexFriendlyName(collaborationName) + "_k__" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName);
	}

	/**
	 * @return the model id of a graph key; a model id is left as it is
	 */
	public static String cleanId(String id) {
		int tag = id.indexOf(COLLABORATION_TAG);
		return tag > 0 ? id.substring(0, tag) : id;
	}
}
