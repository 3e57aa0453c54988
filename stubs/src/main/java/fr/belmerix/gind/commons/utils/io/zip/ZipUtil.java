// Stand-in for the platform's commons library: extraction of zip files.
package fr.belmerix.gind.commons.utils.io.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip helpers.
 */
public final class ZipUtil {

	private ZipUtil() {
	}

	/**
	 * Extracts every entry of the zip under the output directory, keeping sub-directories, and closes the zip.
	 *
	 * @return the main directory: outputDir/&lt;folder&gt; when all entries share one top-level folder, else outputDir
	 */
	public static File unZip(ZipFile zip, File outputDir) throws IOException {
		Path base = outputDir.toPath().toAbsolutePath().normalize();
		Set<String> tops = new HashSet<>();
		boolean fileAtTop = false;
		try (zip) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				Path target = base.resolve(entry.getName()).normalize();
				Path relative = base.relativize(target);
				tops.add(relative.getName(0).toString());
				fileAtTop |= relative.getNameCount() == 1 && !entry.isDirectory();
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		return tops.size() == 1 && !fileAtTop ? new File(outputDir, tops.iterator().next()) : outputDir;
	}
}
