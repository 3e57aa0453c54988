// Stand-in for the platform's commons library: checks on JSON text.
package fr.belmerix.gind.commons.utils.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON helpers.
 */
public final class JSONHelper {

	private JSONHelper() {
	}

	/**
	 * @return true if the text parses as a JSON array
	 */
	public static boolean isJSONArrayValid(String text) {
		if (text == null) {
			return false;
		}
		try {
			new JSONArray(text);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
