// Stand-in for the platform's web service library: the stand-alone mode switch.
package fr.belmerix.gind.commons.utils.ws;

public class SPIWebServicePrimitives {

	/** True when the services run in this JVM and are called without HTTP (see LocalRegistry). */
	public static boolean strictStandAloneMode = false;

}
