// Stand-in for the platform's commons library: an unchecked exception that wraps a checked one.
package fr.belmerix.gind.commons.utils.lang;

/**
 * Carries an error where checked exceptions cannot be thrown.
 */
public class UncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedException(Throwable cause) {
		super(cause);
	}

	public UncheckedException(String message) {
		super(message);
	}
}
