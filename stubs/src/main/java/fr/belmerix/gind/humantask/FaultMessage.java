// Stand-in for the platform's human task service: the fault of its operations.
package fr.belmerix.gind.humantask;

public class FaultMessage extends Exception {

	private static final long serialVersionUID = 1L;

	public FaultMessage(String message) {
		super(message);
	}
}
