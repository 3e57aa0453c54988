// Stand-in for the platform's commons library: list helpers.
package fr.belmerix.gind.commons.utils.list;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers.
 */
public final class ListUtil {

	private ListUtil() {
	}

	/**
	 * Removes the duplicates (by equals) from the list in place, keeping the first occurrence and the order.
	 *
	 * @return the same list
	 */
	public static <T> List<T> deleteDuplicate(List<T> list) {
		List<T> kept = new ArrayList<>();
		for (T e : list) {
			if (!kept.contains(e)) {
				kept.add(e);
			}
		}
		list.clear();
		list.addAll(kept);
		return list;
	}
}
