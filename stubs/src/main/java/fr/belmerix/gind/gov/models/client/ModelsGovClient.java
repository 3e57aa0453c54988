// Stand-in for the platform's governance client: the SOAP client of the models governance service.
package fr.belmerix.gind.gov.models.client;

import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.transport.protocols.soap.handler.AbstractSOAPClient;

public class ModelsGovClient extends AbstractSOAPClient implements ModelsGov {

	private ModelsGovClient(String endpointUrl) {
		super(NAMESPACE, endpointUrl);
	}

	public static ModelsGov createClient(String endpointUrl) throws Exception {
		return new ModelsGovClient(endpointUrl);
	}

	@Override
	public void publishSyncModel(GJaxbPublishSyncModel request) throws Exception {
		this.invoke("publishSyncModel", request, null);
	}

	@Override
	public void unpublishSyncModel(GJaxbUnpublishSyncModel request) throws Exception {
		this.invoke("unpublishSyncModel", request, null);
	}
}
