// Stand-in for the platform's commons library: file contents, recursive delete and file extensions.
package fr.belmerix.gind.commons.utils.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * File helpers.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Creates or overwrites the file with the text, in UTF-8.
	 */
	public static void setContents(File file, String contents) throws IOException {
		Files.writeString(file.toPath(), contents, StandardCharsets.UTF_8);
	}

	/**
	 * Deletes the directory and all it holds; does nothing when it does not exist.
	 */
	public static void deleteDirectory(File dir) throws IOException {
		FileUtils.deleteDirectory(dir);
	}

	/**
	 * @return the extension of the path without the dot, or "" when there is none
	 */
	public static String getExtension(String path) {
		return FilenameUtils.getExtension(path);
	}
}
