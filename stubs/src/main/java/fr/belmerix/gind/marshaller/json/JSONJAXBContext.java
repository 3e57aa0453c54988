// Stand-in for the platform's marshaller library: JSON binding of the generated model classes (EclipseLink MOXy).
package fr.belmerix.gind.marshaller.json;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamSource;

import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.eclipse.persistence.jaxb.MarshallerProperties;
import org.eclipse.persistence.jaxb.UnmarshallerProperties;
import org.json.JSONObject;

/**
 * Binds JSON to the generated model classes and back, keys being the XML local names. MOXy is created
 * explicitly, so that the XML binding keeps the JAXB reference implementation.
 */
public class JSONJAXBContext {

	/** The packages of the classes exchanged as JSON. */
	public static final String CONTEXT_PATH = String.join(":", "fr.belmerix.gind.modeler.genericmodel", "fr.belmerix.gind.modeler.metamodel",
			"fr.belmerix.gind.gov.models_gov", "fr.belmerix.gind.sharedOptions", "fr.belmerix.gind.humantask");

	private static JSONJAXBContext INSTANCE = null;

	private final JAXBContext context;

	private JSONJAXBContext() throws JAXBException {
		this.context = JAXBContextFactory.createContext(CONTEXT_PATH, JSONJAXBContext.class.getClassLoader(), null);
	}

	public static synchronized JSONJAXBContext getInstance() {
		if (INSTANCE == null) {
			try {
				INSTANCE = new JSONJAXBContext();
			} catch (JAXBException e) {
				throw new IllegalStateException(e);
			}
		}
		return INSTANCE;
	}

	/**
	 * @param json an object wrapped in a single key, whatever its name ({"anyName": {...}}), or the object itself
	 * @param clazz the class the object is bound to
	 */
	public <T> T unmarshall(String json, Class<T> clazz) throws Exception {
		JSONObject o = new JSONObject(json);
		if (o.length() == 1 && o.get(o.keys().next()) instanceof JSONObject inner) {
			o = inner;
		}
		Unmarshaller u = this.context.createUnmarshaller();
		u.setProperty(UnmarshallerProperties.MEDIA_TYPE, "application/json");
		u.setProperty(UnmarshallerProperties.JSON_INCLUDE_ROOT, false);
		return u.unmarshal(new StreamSource(new StringReader(o.toString())), clazz).getValue();
	}

	/**
	 * @return {"rootLocalName": {...}}
	 */
	public String marshallAnyElement(Object o) throws Exception {
		Marshaller m = this.context.createMarshaller();
		m.setProperty(MarshallerProperties.MEDIA_TYPE, "application/json");
		m.setProperty(MarshallerProperties.JSON_INCLUDE_ROOT, true);
		StringWriter w = new StringWriter();
		m.marshal(o, w);
		return w.toString();
	}
}
