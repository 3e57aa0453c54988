// Stand-in for the platform's governance client: the SOAP client of the core governance service.
package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.transport.protocols.soap.handler.AbstractSOAPClient;

public class CoreGovClient extends AbstractSOAPClient implements CoreGov {

	private CoreGovClient(String endpointUrl) {
		super(NAMESPACE, endpointUrl);
	}

	public static CoreGov createClient(String endpointUrl) throws Exception {
		return new CoreGovClient(endpointUrl);
	}

	/**
	 * @return the generic model the query returns in that knowledge space, or null
	 */
	public static GJaxbGenericModel singleQuery(CoreGov core, String cypher, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbQuery query = new GJaxbQuery();
		query.setQuery(cypher);
		query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		GJaxbQueryResponse response = core.query(query);
		return response == null || response.getSingle() == null ? null : response.getSingle().getGenericModel();
	}

	@Override
	public GJaxbQueryResponse query(GJaxbQuery request) throws Exception {
		return this.invoke("query", request, GJaxbQueryResponse.class);
	}

	@Override
	public void updateNode(GJaxbUpdateNode request) throws Exception {
		this.invoke("updateNode", request, null);
	}
}
