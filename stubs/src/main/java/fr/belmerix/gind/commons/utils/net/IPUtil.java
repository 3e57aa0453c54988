// Stand-in for the platform's commons library: building of host addresses.
package fr.belmerix.gind.commons.utils.net;

import java.util.Locale;

/**
 * Network address helpers.
 */
public final class IPUtil {

	private IPUtil() {
	}

	/** Transport protocols; the text form is the URL scheme. */
	public enum TRANSPORT_PROTOCOL {
		HTTP, HTTPS;

		/**
		 * @return the protocol named by the text, whatever its case
		 */
		public static TRANSPORT_PROTOCOL fromString(String text) {
			return valueOf(text.toUpperCase(Locale.ROOT));
		}

		@Override
		public String toString() {
			return this.name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * @param proxyPort the port of the proxy in front of the host, used instead of port when above 0
	 * @return the base URL {@code protocol://host[:port]}, without the protocol's default port nor a trailing slash
	 */
	public static String createPrettyHost(String host, int port, TRANSPORT_PROTOCOL protocol, int proxyPort) {
		int p = proxyPort > 0 ? proxyPort : port;
		boolean defaultPort = (protocol == TRANSPORT_PROTOCOL.HTTP && p == 80) || (protocol == TRANSPORT_PROTOCOL.HTTPS && p == 443);
		return protocol + "://" + host + (defaultPort ? "" : ":" + p);
	}
}
