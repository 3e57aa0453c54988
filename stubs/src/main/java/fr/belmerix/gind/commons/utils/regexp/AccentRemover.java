// Stand-in for the platform's commons library: removal of accents from text.
package fr.belmerix.gind.commons.utils.regexp;

import java.text.Normalizer;

/**
 * Accent removal.
 */
public final class AccentRemover {

	private AccentRemover() {
	}

	/**
	 * @return the text without its combining marks (é becomes e), or null for null
	 */
	public static String removeAccents(String text) {
		if (text == null) {
			return null;
		}
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
