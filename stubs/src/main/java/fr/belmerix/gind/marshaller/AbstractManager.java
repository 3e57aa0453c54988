// Stand-in for the platform's marshaller library: the base of the managers that look things up in a model.
package fr.belmerix.gind.marshaller;

/**
 * A manager answers questions about one or more models of type T.
 *
 * @param <T> the type of model managed
 */
public abstract class AbstractManager<T> {

	/**
	 * LAZY: nothing is read at construction, each question reads the models as they are then.
	 */
	public enum Mode {
		LAZY
	}
}
