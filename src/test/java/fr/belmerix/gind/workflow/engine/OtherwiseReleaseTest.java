package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The followed otherwise flow of the release example unpublishes the expected twin it lists and the action plan
 * only it treats; the one another objective treats stays.
 */
public class OtherwiseReleaseTest {

	@TempDir
	Path tmp;

	@Test
	public void theFollowedOtherwiseFlowReleasesTheExpectedTwinButNotTheSharedAction() throws Exception {
		Engine engine = new Engine(StandIn.settings(this.tmp.resolve("repository"), true));
		GJaxbPublishSyncModel publish = new GJaxbPublishSyncModel();
		publish.setGenericModel(XMLJAXBContext.getInstance().unmarshallDocument(new File("example/governance/release.xml").toURI().toURL(), GJaxbGenericModel.class));
		publish.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		publish.getSelectedKnowledgeSpace().setCollaborationName("Release collab");
		publish.getSelectedKnowledgeSpace().setKnowledgeName("Release ks");
		ModelsGovClient.createClient(StandIn.url("/GovModels")).publishSyncModel(publish);
		assertEquals(Set.of("expected##express##on_time", "courier", "call", "keep_informed"), ids());

		// the release is done on its own thread; the process waits until the twin is gone
		String process = engine.deploy(new File("example/release")).getServiceQName().getLocalPart();
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> engine.run(process, DOMUtil.getInstance().parse(new File("example/requests/release.xml"))));
		assertEquals(Set.of("call", "keep_informed"), ids());
	}

	/** @return the model ids of the nodes of the release knowledge space */
	private static Set<String> ids() throws Exception {
		GJaxbGenericModel model = CoreGovClient.singleQuery(CoreGovClient.createClient(StandIn.url("/GovCore")),
				"match (n) where n.modelNodeId ends with '_c__Release_collab_k__Release_ks' return n", "Release collab", "Release ks");
		return model.getNode().stream().map(GJaxbNode::getId).collect(Collectors.toCollection(TreeSet::new));
	}
}
