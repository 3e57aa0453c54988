package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

public class StockTest {

	@TempDir
	Path tmp;

	@Test
	public void consumesWaitsForWhatTheOtherBranchProducesAndTheAllocationFollowsTheMachineStrategy() throws Exception {
		GJaxbGenericModel seed = XMLJAXBContext.getInstance().unmarshallDocument(new File("example/governance/stocks.xml").toURI().toURL(), GJaxbGenericModel.class);
		GJaxbSelectedKnowledgeSpace space = new GJaxbSelectedKnowledgeSpace();
		space.setCollaborationName("Workshop collab");
		space.setKnowledgeName("Workshop ks");
		GJaxbPublishSyncModel publish = new GJaxbPublishSyncModel();
		publish.setGenericModel(seed);
		publish.setSelectedKnowledgeSpace(space);
		ModelsGovClient.createClient(StandIn.url("/GovModels")).publishSyncModel(publish);
		CoreGov core = CoreGovClient.createClient(StandIn.url("/GovCore"));
		Engine engine = new Engine(StandIn.settings(this.tmp.resolve("repository"), true));
		String process = engine.deploy(new File("example/stocks")).getServiceQName().getLocalPart();
		Document request = DOMUtil.getInstance().parse(new File("example/requests/stocks.xml"));

		// the cut waits for 5 steel sheets (2 held) until the delivery puts 4: woken by the level change, not after 60 s;
		// the press's 4 parts go round robin into the two bins
		long start = System.currentTimeMillis();
		engine.run(process, request);
		assertTrue(System.currentTimeMillis() - start < 30_000);
		assertEquals(1, StandIn.server().getExchanges().values().stream().filter(e -> process.equals(e.getProcessName())
				&& "Waiting for stock: Steel sheets (5 needed, 2 available)".equals(e.getContent())).count());
		assertEquals(1, StandIn.server().getExchanges().values().stream().filter(e -> process.equals(e.getProcessName())
				&& "Cut the parts".equals(e.getTaskName()) && "Stock available".equals(e.getContent())).count());
		assertEquals(Map.of("steel", "1", "bin_a", "2", "bin_b", "2"), levels(core));

		// first come, first served: once each bin had its run, the first one gets the rest
		GJaxbNode press = seed.getNode().get(3);
		GenericModelHelper.findProperty("allocation strategy", press.getProperty()).setValue("First come, first served");
		GJaxbUpdateNode update = new GJaxbUpdateNode();
		update.setNode(press);
		update.setSelectedKnowledgeSpace(space);
		core.updateNode(update);
		engine.run(process, request);
		assertEquals(Map.of("steel", "0", "bin_a", "5", "bin_b", "3"), levels(core));
	}

	/** @return the quantity of each stock of the workshop, read in the governance */
	private static Map<String, String> levels(CoreGov core) throws Exception {
		Map<String, String> levels = new TreeMap<>();
		for (GJaxbNode stock : CoreGovClient.singleQuery(core, "match (s:collab_Stock) where s.modelNodeId ends with '_c__Workshop_collab_k__Workshop_ks' return s",
				"Workshop collab", "Workshop ks").getNode()) {
			levels.put(stock.getId(), GenericModelHelper.findProperty("quantity", stock.getProperty()).getValue());
		}
		return levels;
	}
}
