/*
 * Keeps a directory of unzipped deployment archives plus a "trash" XML file listing directories
 * marked for deletion. initialize must run first: it sets the root, and it physically removes
 * every directory the trash file lists before emptying that file. So deleteResource only marks a
 * directory, and removal waits for the next initialize unless undeleteResource drops the mark
 * first. addResource stores an uploaded zip, unzips it, deletes the zip and finds the single
 * process file. inRepository rejects paths that resolve outside the root.
 */
package fr.belmerix.gind.workflow.engine.prio.deployer;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.io.zip.ZipUtil;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;

import jakarta.activation.DataHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Class RepositoryManager. Manage any repositories.
 */
public class RepositoryManager {

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory.getLogger(RepositoryManager.class.getName());

	/** The repository. */
	private String repositoryPath = null;

	/** Any resources stored into trash directory are prevented to be deleted. */
	public File trash = null;

	/**
	 * Instantiates a new repository manager.
	 *
	 */
	public RepositoryManager() throws Exception {
		super();
	}

	/**
	 * Do initialize.
	 *
	 * @param repositoryPath the repository
	 * @throws Exception the exception
	 */
	public void initialize(String repositoryPath) throws Exception {
		// With a null path the repository falls back to a directory relative to the working
		// directory.
		this.repositoryPath = repositoryPath;
		if (this.repositoryPath == null) {
			this.repositoryPath = new File("../repoository").toString();
			LOG.info("Repository not defined in property so creation of repository at: {}", this.repositoryPath);
		}

		// The root is created if needed, and a missing trash file starts with an empty root
		// element.
		new File(this.repositoryPath).mkdirs();
		trash = new File(this.repositoryPath, "trash");
		if (!trash.exists()) {
			trash.createNewFile();
			FileUtil.setContents(trash, "<dirs></dirs>");
		} else {
			// Each child element's name is a directory relative to the repository; canonicalizing
			// resolves it before deletion.
			Document doc = DOMUtil.getInstance().parse(trash);
			for (Element elmt : DOMUtil.getInstance().getElements(doc.getDocumentElement())) {
				// each trashed directory is recorded as the element name
				final String name = elmt.getNodeName();
				File dir = new File(this.repositoryPath, name).getCanonicalFile();
				if (dir.exists()) {
					FileUtil.deleteDirectory(dir);
					LOG.trace("Delete dir {} as specified in trash file", name);
				}
			}

			// The trash file is reset afterwards, so each entry is acted on only once.
			FileUtil.setContents(trash, "<dirs></dirs>");
		}
	}

	/**
	 * Stays null until initialize has run.
	 */
	public File getRepository() throws Exception {
		if (repositoryPath == null)
			return null;
		return new File(repositoryPath);
	}

	/**
	 * Gets a resource already unzipped in the repository.
	 *
	 * @param extensions the extension
	 * @param zipName the name of the zipped resource
	 * @return the repository result, or null if not found
	 * @throws Exception the exception
	 */
	public RepositoryResult getResource(List<String> extensions, String zipName) throws Exception {
		// Every ".zip" occurrence is stripped, so "proc.zip" maps to repository/proc; paths
		// outside the root throw IllegalArgumentException.
		File mainDirectory = inRepository(new File(repositoryPath, zipName.toString().replace(".zip", "")));
		
		if (mainDirectory.exists()) {
			// findProcessFile throws unless exactly one file matches; a missing directory yields
			// null instead.
			return new RepositoryResult(findProcessFile(extensions, mainDirectory), mainDirectory);
		}
		return null;
	}

	public RepositoryResult addResource(List<String> extensions, String name, DataHandler dh) throws Exception {
		// Throws until initialize has set a repository path.
		if (repositoryPath == null) {
			throw new Exception("Repository cannot be null!!! you must set this property in config file");
		}

		new File(repositoryPath).mkdirs();

		// A millisecond suffix, as in "name_<millis>.zip", keeps concurrent uploads of the same
		// name apart.
		File zipFile = inRepository(new File(repositoryPath, name + "_" + System.currentTimeMillis() + ".zip"));

		if (!zipFile.exists())
			zipFile.createNewFile();

		OutputStream out = new FileOutputStream(zipFile);
		dh.writeTo(out);
		out.close();

		LOG.info("Add new resource: " + name);

		// The target directory comes from the naming convention in createOutpuDir.
		File outputDir = createOutpuDir(repositoryPath, name);

		File mainDirectory;
		File processFile = null;
		try {
			// decompress the zipped STUFF
			mainDirectory = ZipUtil.unZip(new ZipFile(zipFile), outputDir);

			// With null extensions no lookup happens and the result's process file stays null.
			if (extensions != null) {
				processFile = findProcessFile(extensions, mainDirectory);
			}
		} finally {
			// The uploaded zip is deleted whether unzipping succeeds or fails.
			zipFile.delete();
		}
		return new RepositoryResult(processFile, mainDirectory);
	}

	private File createOutpuDir(String repositoryPath, String name) {
		name = name.replace(".zip", "");
		String outputDir = repositoryPath + "/" + name;
		File outputDirectory = new File(outputDir);
		// Example: "order__c_col__k_ks" gives repository/col/ks/order/<millis>; "__c_" must
		// precede "__k_", or the substring bounds are invalid and it throws.
		if (name.contains("__c_") && name.contains("__k_")) {
			String knowledgeSpaceName = name.substring(name.indexOf("__k_") + "__k_".length(), name.length());
			String collaborationName = name.substring(name.indexOf("__c_") + "__c_".length(), name.indexOf("__k_"));
			String processName = name.substring(0, name.indexOf("__c_"));
			String pathName = repositoryPath + "/" + collaborationName + "/" + knowledgeSpaceName + "/" + processName;
			String deploymentId = String.valueOf(System.currentTimeMillis());
			outputDir = pathName + "/" + deploymentId;
			outputDirectory = new File(outputDir);
		}

		// Used only for its check, which throws before any directory is created outside the root.
		inRepository(outputDirectory);
		outputDirectory.mkdirs();
		return outputDirectory;
	}

	private File inRepository(File file) {
		// normalize resolves "." and ".." lexically, and Path.startsWith compares whole name
		// elements, so "/repo2" is not inside "/repo".
		Path base = new File(repositoryPath).toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		if (!target.startsWith(base)) {
			throw new IllegalArgumentException("Path outside of repository: " + file);
		}
		return file;
	}

	private File findProcessFile(List<String> extensions, File mainDirectory) throws Exception {
		// Only direct children of the main directory are scanned, and extensions are matched
		// exactly.
		File[] rscs = mainDirectory.listFiles(new FileFilter() {

			@Override
			public boolean accept(File rsc) {
				if (extensions.contains(FileUtil.getExtension(rsc.toString())))
					return true;
				return false;
			}
		});

		// Zero or several matches both throw, so an archive must hold exactly one process file.
		if (rscs.length == 0)
			throw new Exception("Impossible to detect file in directory with these extensions: " + extensions);

		if (rscs.length > 1)
			throw new Exception("Error: Several files with extensions '" + extensions + "' detected in bin directory: " + Arrays.toString(rscs));

		return rscs[0];
	}

	/**
	 * Delete resource only by marking it on trash file.
	 *
	 * @param mainDirectory the main directory
	 * @throws Exception the exception
	 */
	public void deleteResource(String mainDirectory) throws Exception {
		// Does nothing if there is no root or the directory is missing; an existing mark is not
		// duplicated, and the name must be a valid XML element name.
		if (repositoryPath != null) {
			File dir = inRepository(new File(repositoryPath, mainDirectory));
			if (dir.exists()) {
				Document doc = DOMUtil.getInstance().parse(trash);
				List<Element> elmts = DOMUtil.getInstance().findElementsByNs(doc.getDocumentElement(), new QName(mainDirectory));
				if (elmts.isEmpty()) {
					Element elmt = doc.createElementNS("", mainDirectory);
					doc.getDocumentElement().appendChild(elmt);
					FileUtil.setContents(trash, XMLPrettyPrinter.print(doc));
				}
			}
		}
	}

	/**
	 * Undelete resource by removing its mark from trash file.
	 *
	 * @param mainDirectory the main directory
	 * @throws Exception the exception
	 */
	public void undeleteResource(File mainDirectory) throws Exception {
		// The directory's simple name is matched, so this undoes deleteResource only when that
		// call got a plain directory name; only the first match is removed.
		if (repositoryPath != null && mainDirectory != null) {
			if (mainDirectory.exists()) {
				Document doc = DOMUtil.getInstance().parse(trash);
				List<Element> elmts = DOMUtil.getInstance().findElementsByNs(doc.getDocumentElement(), new QName(mainDirectory.getName()));
				if (!elmts.isEmpty()) {
					doc.getDocumentElement().removeChild(elmts.get(0));
					FileUtil.setContents(trash, XMLPrettyPrinter.print(doc));
				}
			}
		}
	}

	/**
	 * Clear and physically delete all files.
	 *
	 * @throws Exception the exception
	 */
	public void clear() throws Exception {
		// The whole tree, trash file included, is deleted, then the root and an empty trash file
		// are recreated.
		if (repositoryPath != null) {
			FileUtil.deleteDirectory(new File(repositoryPath));
			new File(repositoryPath).mkdirs();

			trash = new File(repositoryPath, "trash");
			if (!trash.exists()) {
				trash.createNewFile();
				FileUtil.setContents(trash, "<dirs></dirs>");
			}
		}
	}

	/**
	 * Pairs the process file, which may be null, with the directory it was unpacked into.
	 */
	public class RepositoryResult {

		File processFile = null;
		File mainDirectory = null;

		public RepositoryResult(File processFile, File mainDirectory) {
			this.processFile = processFile;
			this.mainDirectory = mainDirectory;
		}

		public File getProcessFile() {
			return processFile;
		}
		
		public File getMainDirectory() {
			return mainDirectory;
		}
	}
}
