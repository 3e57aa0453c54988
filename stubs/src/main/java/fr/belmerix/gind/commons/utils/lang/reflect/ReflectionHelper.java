// Stand-in for the platform's commons library: reflective access to fields and methods.
package fr.belmerix.gind.commons.utils.lang.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public final class ReflectionHelper {

	private ReflectionHelper() {
	}

	/**
	 * @return the value of the field declared in the class or one of its superclasses, private or not
	 */
	public static Object getPrivateFieldValue(Class<?> clazz, Object target, String fieldName) throws Exception {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(fieldName + " in " + clazz.getName());
	}

	/**
	 * @return the public method of the class, inherited ones included
	 */
	public static Method getPublicMethod(Class<?> clazz, String name, Class<?>[] paramTypes) throws NoSuchMethodException {
		return clazz.getMethod(name, paramTypes);
	}
}
