// Stand-in for the platform's commons library: names safe in regexes, XML names, file names and ids.
package fr.belmerix.gind.commons.utils.regexp;

/**
 * Regular expression helpers.
 */
public final class RegExpHelper {

	private RegExpHelper() {
	}

	/**
	 * Removes the accents, turns every character outside [A-Za-z0-9_] into '_' and puts '_' in front of a leading
	 * digit. Idempotent; '_' are never merged nor trimmed.
	 *
	 * @return the friendly name, or null for null
	 */
	public static String toRegexFriendlyName(String name) {
		if (name == null) {
			return null;
		}
		String res = AccentRemover.removeAccents(name).replaceAll("[^A-Za-z0-9_]", "_");
		return !res.isEmpty() && Character.isDigit(res.charAt(0)) ? "_" + res : res;
	}
}
