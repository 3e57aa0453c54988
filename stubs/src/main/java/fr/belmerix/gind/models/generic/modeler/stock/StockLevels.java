// Stand-in for the platform's generic modeler: the level of a stock held in its node, and the listeners of its changes.
package fr.belmerix.gind.models.generic.modeler.stock;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.namespace.QName;

/**
 * A stock's level is the property "quantity" of its node.
 */
public class StockLevels {

	public static final String QUANTITY = "quantity";

	/** Told each time a stock level is set. */
	public interface Listener {
		void levelChanged(String stockId, String collaborationName, String knowledgeSpaceName, double level, double delta);
	}

	private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	public static void addListener(Listener listener) {
		LISTENERS.add(listener);
	}

	/**
	 * @return the quantity held, NaN when there is no stock node or no readable quantity
	 */
	public static double level(GJaxbNode stock) {
		if (stock == null) {
			return Double.NaN;
		}
		GJaxbProperty quantity = GenericModelHelper.findProperty(QUANTITY, stock.getProperty());
		try {
			return Double.parseDouble(quantity.getValue().trim());
		} catch (NullPointerException | NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * Writes the level in the stock node and tells the listeners.
	 */
	public static void setLevel(GJaxbNode stock, double level) {
		double before = level(stock);
		GenericModelHelper.findProperty(QUANTITY, stock.getProperty(), true).setValue(format(level));
		for (Listener l : LISTENERS) {
			l.levelChanged(stock.getId(), null, null, level, level - (Double.isNaN(before) ? 0 : before));
		}
	}

	public static boolean isStock(GJaxbNode node) {
		QName stock = GenericModelHelper.collab("Stock");
		return stock.equals(node.getType()) || EffectiveMetaModelPluginManager.getInstance().getInherits(node.getType()).stream()
				.map(GJaxbConceptType::getType).anyMatch(stock::equals);
	}

	/**
	 * @return "3" for a whole quantity, else up to 3 decimals ("2.5")
	 */
	public static String format(double quantity) {
		if (quantity == Math.rint(quantity) && !Double.isInfinite(quantity)) {
			return String.valueOf((long) quantity);
		}
		return String.valueOf(Math.round(quantity * 1000) / 1000d);
	}

	/**
	 * @return the one lock of that stock in that collaboration and knowledge space
	 */
	public static ReentrantLock lock(String cleanStockId, String collaborationName, String knowledgeSpaceName) {
		return LOCKS.computeIfAbsent(cleanStockId + "_c__" + collaborationName + "_k__" + knowledgeSpaceName, k -> new ReentrantLock());
	}
}
