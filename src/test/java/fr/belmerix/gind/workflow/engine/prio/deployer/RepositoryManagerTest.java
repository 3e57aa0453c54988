package fr.belmerix.gind.workflow.engine.prio.deployer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.workflow.engine.prio.deployer.RepositoryManager.RepositoryResult;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The repository of deployed resources: what it adds, finds and refuses. */
class RepositoryManagerTest {

	private static final List<String> PRIO = List.of("prio");

	@TempDir
	Path tmp;

	private String repo;

	private RepositoryManager manager;

	private DataHandler zip;

	@BeforeEach
	void setUp() throws Exception {
		this.repo = this.tmp.resolve("repository").toString();
		this.manager = new RepositoryManager();
		this.manager.initialize(this.repo);
		File file = this.tmp.resolve("order.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String name : List.of("order/order.prio", "order/project.xml")) {
				out.putNextEntry(new ZipEntry(name));
				out.write("<model/>".getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		this.zip = new DataHandler(new FileDataSource(file));
	}

	@Test
	void addFindsTheProcessFileAndGetFindsTheResource() throws Exception {
		RepositoryResult added = this.manager.addResource(PRIO, "order", this.zip);
		assertEquals(new File(this.repo, "order/order"), added.getMainDirectory());
		assertEquals("order.prio", added.getProcessFile().getName());
		assertTrue(new File(added.getMainDirectory(), "project.xml").isFile());

		RepositoryResult found = this.manager.getResource(PRIO, "order/order.zip");
		assertEquals(added.getProcessFile(), found.getProcessFile());
		assertNull(this.manager.getResource(PRIO, "unknown"));
	}

	@Test
	void collaborationAndKnowledgeSpaceInTheNameGiveTheFolder() throws Exception {
		RepositoryResult added = this.manager.addResource(PRIO, "order__c_collab__k_ks", this.zip);
		File deployment = added.getMainDirectory().getParentFile();
		assertEquals(new File(this.repo, "collab/ks/order"), deployment.getParentFile());
		assertTrue(deployment.getName().matches("\\d+"));
		assertEquals("order.prio", added.getProcessFile().getName());
	}

	@Test
	void deletedResourcesArePurgedAtInitializeUnlessUndeleted() throws Exception {
		this.manager.addResource(PRIO, "kept", this.zip);
		this.manager.addResource(PRIO, "trashed", this.zip);
		this.manager.deleteResource("kept");
		this.manager.deleteResource("trashed");
		this.manager.undeleteResource(new File(this.repo, "kept"));
		assertTrue(new File(this.repo, "trashed").exists());

		new RepositoryManager().initialize(this.repo);
		assertFalse(new File(this.repo, "trashed").exists());
		assertTrue(new File(this.repo, "kept/order/order.prio").isFile());
	}

	@Test
	void clearEmptiesTheRepositoryAndNamesMustStayInside() throws Exception {
		this.manager.addResource(PRIO, "order", this.zip);
		this.manager.clear();
		assertEquals(List.of("trash"), List.of(new File(this.repo).list()));

		assertThrows(IllegalArgumentException.class, () -> this.manager.addResource(PRIO, "../evil", this.zip));
		assertFalse(this.tmp.resolve("evil").toFile().exists());
	}
}
