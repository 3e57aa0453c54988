// Stand-in for the platform's commons library: resolution of relative references.
package fr.belmerix.gind.commons.utils.uri;

import java.io.File;
import java.net.URI;

/**
 * URI helpers.
 */
public final class URIHelper {

	private URIHelper() {
	}

	/**
	 * Resolves the relative reference against the base: file: bases give absolute file: URIs, jar: bases resolve
	 * the part after "!/".
	 *
	 * @return the resolved URI, or the relative reference itself when the base is null
	 */
	public static URI resolve(URI base, String relative) {
		if (base == null) {
			return URI.create(relative);
		}
		if ("jar".equals(base.getScheme())) {
			String s = base.toString();
			int sep = s.indexOf("!/");
			return URI.create(s.substring(0, sep + 1) + URI.create(s.substring(sep + 1)).resolve(relative));
		}
		if ("file".equals(base.getScheme())) {
			return new File(base.getSchemeSpecificPart()).getAbsoluteFile().toURI().resolve(relative);
		}
		return base.resolve(relative);
	}
}
