// Stand-in for the platform's marshaller library: documents referenced by others (imports), each read once.
package fr.belmerix.gind.marshaller.xml;

import fr.belmerix.gind.commons.utils.uri.URIHelper;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The documents of one kind read so far, by address.
 */
public class LoadedDocuments<T extends AbstractJaxbObject> {

	private final Class<T> clazz;

	private final Map<URI, T> loaded = new HashMap<>();

	public LoadedDocuments(Class<T> clazz) {
		this.clazz = clazz;
	}

	/**
	 * @return the document at the location relative to the base, read the first time it is asked for
	 */
	public synchronized T get(URI base, String location) {
		URI uri = URIHelper.resolve(base, location);
		try {
			T document = this.loaded.get(uri);
			if (document == null) {
				document = XMLJAXBContext.getInstance().unmarshallDocument(uri.toURL(), this.clazz);
				this.loaded.put(uri, document);
			}
			return document;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read '" + location + "' from " + base, e);
		}
	}
}
