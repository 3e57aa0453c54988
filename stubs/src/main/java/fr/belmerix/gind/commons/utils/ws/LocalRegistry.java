// Stand-in for the platform's web service library: the web service implementations running in this JVM.
package fr.belmerix.gind.commons.utils.ws;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The implementations of web services that run in this JVM, by class, so that callers reach them without HTTP.
 */
public class LocalRegistry {

	private static final LocalRegistry INSTANCE = new LocalRegistry();

	private final Map<Class<?>, Object> implementations = new ConcurrentHashMap<>();

	public static LocalRegistry getInstance() {
		return INSTANCE;
	}

	public void registerWSImplementation(Object implementation) {
		this.implementations.put(implementation.getClass(), implementation);
	}

	/**
	 * @return the implementation of that class registered in this JVM, or null
	 */
	public Object findWSImplementation(Class<?> implementationClass) {
		return this.implementations.get(implementationClass);
	}
}
