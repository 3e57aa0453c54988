package fr.belmerix.gind.workflow.engine.prio.stock;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.engine.Execution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allocation dynamique du sortant d'une tâche de production : à chaque passage,
 * le sortant va dans l'un des stocks cibles.
 * <p>
 * La propriété `allocation` de la tâche (JSON) restreint `produces` au stock
 * choisi :
 *
 * <pre>
 * { "machine": "id de la machine holon",
 *   "targets": [ {"stockId": "...", "runs": 2, "stockName": "Bin A"},
 *                {"stockId": "...", "runs": 2, "stockName": "Bin B"} ] }
 * </pre>
 * <p>
 * La stratégie est lue sur la machine (propriété `allocation strategy` du holon
 * `machine`) : Round robin ou First come, first served ; Round robin à défaut.
 * <p>
 * Les choix sont comptés par exécution racine (run du flux) et par tâche. Si
 * l'allocation n'est pas lisible, la tâche produit dans tous ses stocks.
 */
public final class StockAllocation {

  private static final Logger LOG = LoggerFactory.getLogger(StockAllocation.class.getName());

  /** Propriété de la tâche. */
  public static final String ALLOCATION = "allocation";

  /** Propriété du holon machine. */
  public static final String STRATEGY = "allocation strategy";

  public static final String ROUND_ROBIN = "Round robin";
  public static final String FIRST_COME_FIRST_SERVED = "First come, first served";

  /**
   * Mémoire d'une tâche pour un run du flux : compteur par cible et dernier
   * choix.
   */
  private static final class Given {
    final int[] runs;
    int last = -1;

    Given(int targets) {
      runs = new int[targets];
    }
  }

  /** Par exécution racine (run du flux), puis par identifiant de tâche. */
  private static final Map<Execution, Map<String, Given>> GIVEN = new WeakHashMap<>();

  /**
   * Le choix fait pour un passage d'une tâche d'allocation : ce qu'il faut pour
   * le rendre si le passage échoue.
   */
  public record Choice(Execution process, String taskId, int target) {
  }

  private StockAllocation() {
  }

  /** La tâche a sa propriété allocation, sous forme d'objet JSON. */
  public static boolean isAllocation(GJaxbNode task) {
    GJaxbProperty p = task == null ? null : GenericModelHelper.findProperty(ALLOCATION, task.getProperty());
    return p != null && p.getValue() != null && p.getValue().trim().startsWith("{");
  }

  /**
   * Choisit le stock cible du sortant de ce passage, selon la stratégie de la
   * machine.
   *
   * @return { les needs de produces qui vont dans le stock choisi, le Choice à
   *         rendre si le passage échoue (null si l'allocation n'est pas lue) }
   */
  public static Object[] choose(Execution execution, GJaxbNode task, List<StockNeeds.Need> produces,
      StockGuard.StockStore store) {
    try {
      JSONObject allocation = new JSONObject(GenericModelHelper.findProperty(ALLOCATION, task.getProperty()).getValue());
      JSONArray targets = allocation.getJSONArray("targets");

      // Stratégie lue sur la machine : sinon, round robin.
      String strategy = strategy(allocation.optString("machine", null), store);

      // Les compteurs sont tenus par exécution racine et par tâche.
      Execution process = execution.getTopParent();
      int chosen;
      synchronized (GIVEN) {
        Given given = GIVEN.computeIfAbsent(process, k -> new HashMap<>())
            .computeIfAbsent(task.getId(), k -> new Given(targets.length()));
        chosen = pick(targets, given, strategy);
        given.runs[chosen]++;
        given.last = chosen;
      }

      String stockId = targets.getJSONObject(chosen).getString("stockId");
      List<StockNeeds.Need> into = new ArrayList<>();
      for (StockNeeds.Need need : produces) {
        if (Neo4JId.cleanId(need.stockId()).equals(stockId)) {
          into.add(need);
        }
      }
      LOG.info("[STOCK] {} ({}): this run for {}", GenericModelHelper.getName(task), strategy,
          targets.getJSONObject(chosen).optString("stockName"));
      return new Object[] { into, new Choice(process, task.getId(), chosen) };
    } catch (Exception e) {
      LOG.warn("[STOCK] {} : allocation not read, puts into all its stocks", GenericModelHelper.getName(task), e);
      return new Object[] { produces, null };
    }
  }

  /** Le passage auquel ce choix appartenait a échoué : on décompte ce choix. */
  public static void giveBack(Choice choice) {
    if (choice == null) {
      return;
    }
    synchronized (GIVEN) {
      Map<String, Given> byTask = GIVEN.get(choice.process());
      Given given = byTask == null ? null : byTask.get(choice.taskId());
      if (given != null && given.runs[choice.target()] > 0) {
        given.runs[choice.target()]--;
      }
    }
  }

  /**
   * Choisit la cible. Tant qu'une cible n'a pas atteint son quota (runs, 1 par
   * défaut), seules ces cibles sont éligibles ; sinon toutes le sont.
   * <p>
   * First come, first served : la première cible éligible dans l'ordre.
   * Round robin (défaut) : la première cible éligible après la dernière servie.
   */
  static int pick(JSONArray targets, Given given, String strategy) {
    int n = targets.length();
    boolean anyShort = false;
    for (int i = 0; i < n; i++) {
      anyShort |= given.runs[i] < targets.getJSONObject(i).optInt("runs", 1);
    }
    if (FIRST_COME_FIRST_SERVED.equalsIgnoreCase(strategy)) {
      for (int i = 0; i < n; i++) {
        if (!anyShort || given.runs[i] < targets.getJSONObject(i).optInt("runs", 1)) {
          return i;
        }
      }
      return 0;
    }
    for (int step = 1; step <= n; step++) {
      int i = (given.last + step) % n;
      if (!anyShort || given.runs[i] < targets.getJSONObject(i).optInt("runs", 1)) {
        return i;
      }
    }
    return 0;
  }

  /** Stratégie du holon machine, ou round robin à défaut. */
  private static String strategy(String machineId, StockGuard.StockStore store) {
    if (machineId == null || machineId.isBlank()) {
      return ROUND_ROBIN;
    }
    try {
      GJaxbNode machine = store.read(machineId);
      GJaxbProperty p = machine == null ? null : GenericModelHelper.findProperty(STRATEGY, machine.getProperty());
      return p == null || p.getValue() == null || p.getValue().isBlank() ? ROUND_ROBIN : p.getValue().trim();
    } catch (Exception e) {
      LOG.warn("[STOCK] allocation strategy of {} not read: {}", machineId, e.getMessage());
      return ROUND_ROBIN;
    }
  }
}
