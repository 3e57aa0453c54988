// Stand-in for the platform's commons library: detection of the operating system.
package fr.belmerix.gind.commons.utils.os;

import java.util.Locale;

/**
 * Operating system checks.
 */
public final class OSValidator {

	private OSValidator() {
	}

	/**
	 * @return true when the program runs on Windows
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}
}
