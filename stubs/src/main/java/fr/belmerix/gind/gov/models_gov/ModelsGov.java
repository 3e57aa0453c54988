// Stand-in for the platform's models governance service: its port type (publication of models).
package fr.belmerix.gind.gov.models_gov;

/**
 * Publishes models into the graph of a knowledge space, and withdraws them.
 */
public interface ModelsGov {

	String NAMESPACE = "http://www.gind.belmerix.fr/gov/models-gov";

	void publishSyncModel(GJaxbPublishSyncModel request) throws Exception;

	void unpublishSyncModel(GJaxbUnpublishSyncModel request) throws Exception;
}
