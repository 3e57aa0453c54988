package fr.belmerix.gind.workflow.engine.prio.stock;

import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourceOriginType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Les quantités qu'une tâche prend dans des stocks ou y met.
 * <p>
 * La tâche les déclare dans ses propriétés JSON `consumes` et `produces`, sous
 * forme de table de ressources du modeler ; seules les lignes de type
 * FROM_STOCK qui désignent un stock sont retenues.
 */
public final class StockNeeds {

  private static final Logger LOG = LoggerFactory.getLogger(StockNeeds.class.getName());

  /**
   * Un besoin lu sur la tâche.
   *
   * @param stockId   l'identifiant du stock.
   * @param stockName son nom, pour les logs.
   * @param quantity  la quantité d'items prise dans le stock ou mise dedans.
   */
  public record Need(String stockId, String stockName, double quantity) {
  }

  private StockNeeds() {
  }

  /** consumes, restreint aux ressources de type "from a stock". */
  public static List<Need> consumes(GJaxbNode task) {
    return of(task, "consumes");
  }

  /** produces, restreint aux ressources de type "from a stock". */
  public static List<Need> produces(GJaxbNode task) {
    return of(task, "produces");
  }

  private static List<Need> of(GJaxbNode task, String tableName) {
    List<Need> needs = new ArrayList<>();
    GJaxbProperty table = task == null ? null : GenericModelHelper.findProperty(tableName, task.getProperty());
    // Only a JSON object is read; a missing, empty or non-object value gives no needs, so the task
    // holds no stock.
    if (table == null || table.getValue() == null || !table.getValue().trim().startsWith("{")) {
      return needs;
    }
    GJaxbResourcesManagementArrayTO to;
    try {
      // The value is wrapped under the root key the unmarshaller expects for this type.
      to = JSONJAXBContext.getInstance()
          .unmarshall("{ \"resourcesManagementArrayTO\" : " + table.getValue() + " }",
              GJaxbResourcesManagementArrayTO.class);
    } catch (Exception e) {
      // An unreadable table counts as no needs, so the task runs without taking or putting stock.
      LOG.warn("{} : {} table not readable, no stock changed", GenericModelHelper.getName(task), tableName, e);
      return needs;
    }
    // Les lignes qui désignent le même stock sont cumulées.
    Map<String, Need> byStock = new LinkedHashMap<>();
    for (GJaxbResourcesManagementArrayTO.Resource row : to.getResource()) {
      if (row.getType() != GJaxbResourceOriginType.FROM_STOCK || !row.isSetFromStock()
          || !row.getFromStock().isSetStock() || row.getFromStock().getStock().getStockId() == null) {
        continue;
      }
      double quantity = quantity(row.getFromStock().getQuantity());
      // Zero or negative quantities are dropped and never reach take or put.
      if (quantity <= 0) {
        continue;
      }
      String stockId = row.getFromStock().getStock().getStockId();
      Need previous = byStock.get(stockId);
      String name = row.getFromStock().getStock().getStockName() != null ? row.getFromStock().getStock().getStockName() : stockId;
      // For example, rows of 2 and 3 on the same stock give one Need of 5; the name comes from the
      // last row, and the order follows each stock's first row.
      byStock.put(stockId, new Need(stockId, name, quantity + (previous == null ? 0 : previous.quantity())));
    }
    needs.addAll(byStock.values());
    return needs;
  }

  /**
   * Quantité d'une ligne : la valeur réelle, sinon la valeur théorique précise,
   * sinon le maximum de la dernière plage ; 1 à défaut.
   */
  static double quantity(GJaxbIndicatorValueType value) {
    if (value == null) {
      return 1;
    }
    // The real value wins over the theoretical one, even when both are set.
    if (value.getRealValue() != null) {
      return value.getRealValue().floatValue();
    }
    if (value.getTheoricValue() != null) {
      if (value.getTheoricValue().getPrecise() != null) {
        return value.getTheoricValue().getPrecise().floatValue();
      }
      if (value.getTheoricValue().getRanges() != null && !value.getTheoricValue().getRanges().isEmpty()) {
        // Only the last range is used, so with ranges 0–5 and 5–10 the quantity is 10.
        return value.getTheoricValue().getRanges()
            .get(value.getTheoricValue().getRanges().size() - 1).getMax().floatValue();
      }
    }
    // A row with no usable value counts as one item.
    return 1;
  }
}
