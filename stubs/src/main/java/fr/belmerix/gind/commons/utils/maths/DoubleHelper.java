// Stand-in for the platform's commons library: rounding of numbers.
package fr.belmerix.gind.commons.utils.maths;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers.
 */
public final class DoubleHelper {

	private DoubleHelper() {
	}

	/**
	 * @return the value rounded to 3 decimals, half up
	 */
	public static double formatWith3Decimal(double value) {
		return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).doubleValue();
	}
}
