// Stand-in for the platform's commons library: text form of local date-times.
package fr.belmerix.gind.commons.utils.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Formats local date-times.
 */
public final class LocalDateTimeHelper {

	private LocalDateTimeHelper() {
	}

	/**
	 * @return the ISO-8601 local date-time, e.g. {@code 2024-05-02T10:15:30.5}
	 */
	public static String isoString(LocalDateTime dateTime) {
		return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(dateTime);
	}
}
