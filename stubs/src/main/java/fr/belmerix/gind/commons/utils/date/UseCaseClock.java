// Stand-in for the platform's commons library: the clock of a use case (collaboration and knowledge space).
package fr.belmerix.gind.commons.utils.date;

import java.time.LocalDateTime;

/**
 * "Now" as one use case sees it. The platform may shift or simulate the clock of a use case; no clock is set
 * in this program, so every use case sees the system clock.
 */
public final class UseCaseClock {

	private UseCaseClock() {
	}

	/**
	 * @return the current local date-time of the use case
	 */
	public static LocalDateTime localDateTime(String collaborationName, String knowledgeSpaceName) {
		return LocalDateTime.now();
	}
}
