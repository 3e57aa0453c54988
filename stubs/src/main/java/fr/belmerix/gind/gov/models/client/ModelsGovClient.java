// Stand-in for the platform's governance client: the SOAP client of the models governance service.
package fr.belmerix.gind.gov.models.client;

import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

public class ModelsGovClient implements ModelsGov {

	private final SOAPSender sender = new SOAPSender(new SOAPInterceptor[] {});

	private final String endpointUrl;

	private ModelsGovClient(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}

	public static ModelsGov createClient(String endpointUrl) throws Exception {
		return new ModelsGovClient(endpointUrl);
	}

	@Override
	public void publishSyncModel(GJaxbPublishSyncModel request) throws Exception {
		this.sender.invoke(request, this.endpointUrl, NAMESPACE + "/publishSyncModel", null);
	}

	@Override
	public void unpublishSyncModel(GJaxbUnpublishSyncModel request) throws Exception {
		this.sender.invoke(request, this.endpointUrl, NAMESPACE + "/unpublishSyncModel", null);
	}
}
