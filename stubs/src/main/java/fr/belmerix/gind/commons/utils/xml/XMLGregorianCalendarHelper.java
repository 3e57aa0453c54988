// Stand-in for the platform's commons library: XML calendars from dates and from a use case's clock.
package fr.belmerix.gind.commons.utils.xml;

import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;

import java.time.ZoneId;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Builds XML calendars in the system time zone.
 */
public class XMLGregorianCalendarHelper {

	private static XMLGregorianCalendarHelper INSTANCE = null;

	private final DatatypeFactory factory;

	private XMLGregorianCalendarHelper() {
		try {
			this.factory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new UncheckedException(e);
		}
	}

	public static synchronized XMLGregorianCalendarHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new XMLGregorianCalendarHelper();
		}
		return INSTANCE;
	}

	public XMLGregorianCalendar getNewCalendar(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return this.factory.newXMLGregorianCalendar(calendar);
	}

	/**
	 * @return "now" as the use case's clock gives it
	 */
	public XMLGregorianCalendar getNewCalendar(String collaborationName, String knowledgeSpaceName) {
		return this.getNewCalendar(Date.from(UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName).atZone(ZoneId.systemDefault()).toInstant()));
	}
}
