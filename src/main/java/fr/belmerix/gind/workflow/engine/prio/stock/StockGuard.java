package fr.belmerix.gind.workflow.engine.prio.stock;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.stock.StockLevels;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.boundary.TaskResourceGuard;
import fr.belmerix.gind.workflow.engine.prio.PrioUseCaseClock;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.boundary.PreventiveTakeover;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tient les stocks d'une tâche d'orchestration pendant son exécution.
 * <p>
 * A l'entrée d'une tâche :
 * <ul>
 * <li>`consumes` : tous les stocks demandés sont pris ensemble, sous le verrou
 * de chaque stock : si l'un manque, la tâche attend qu'un niveau de stock
 * change puis réessaie</li>
 * <li>`produces` : si la tâche a une propriété `allocation`, seul le stock
 * choisi par StockAllocation sera alimenté</li>
 * </ul>
 * <p>
 * En fin de tâche : succès => les `consumes` sortent définitivement, les
 * `produces` rentrent ; échec => les `consumes` rentrent.
 */
public final class StockGuard implements TaskResourceGuard, StockLevels.Listener {

  private static final Logger LOG = LoggerFactory.getLogger(StockGuard.class.getName());

  /** Etats des échanges de préemption préventive "en attente de stock". */
  public static final String WAITING_FOR_STOCK = "Waiting for stock";
  public static final String STOCK_AVAILABLE = "Stock available";

  /** Attente maximale avant de relire les stocks, même sans notification de changement. */
  private static final long SAFETY_REREAD_MS = 60_000L;

  private static final StockGuard INSTANCE = new StockGuard();

  /**
   * Source des stocks.
   */
  interface StockStore {
    GJaxbNode read(String stockId) throws Exception;

    void write(GJaxbNode stock) throws Exception;

    String collaborationName();

    String knowledgeSpaceName();
  }

  /**
   * Ce qu'une tâche tient en stock pendant son exécution.
   *
   * @param store     la source des stocks
   * @param consumed  les items que la tâche a pris dans cette source
   * @param produced  les items que la tâche met dans cette source à la fin
   * @param allocated le Choice de l'allocation, ou null
   */
  record Taken(StockStore store, List<StockNeeds.Need> consumed, List<StockNeeds.Need> produced,
      StockAllocation.Choice allocated) {
  }

  /**
   * Objet d'attente : notifié chaque fois qu'un niveau de stock change ; les
   * tâches en attente y sont bloquées et, réveillées, relisent leurs stocks.
   */
  private final Object changes = new Object();

  /**
   * Nombre de changements de niveau notifiés : permet de ne pas attendre si un
   * changement est arrivé pendant la lecture des stocks.
   */
  private long changeCount = 0L;

  private StockGuard() {
    // Abonnement aux changements de niveau des stocks.
    StockLevels.addListener(this);
  }

  public static StockGuard getInstance() {
    return INSTANCE;
  }

  /** Prend les stocks de la tâche : le choix de sortie d'abord, puis bloque jusqu'à pouvoir tout prendre. */
  @Override
  public Object acquire(Execution execution, Node taskNode) throws Exception {
    // A null reservation makes release do nothing, so tasks outside orchestration, or without
    // stock tables, keep no stock.
    if (!(taskNode.getModel() instanceof GJaxbNode task) || !isOrchestration(execution)) {
      return null;
    }

    List<StockNeeds.Need> consumes = StockNeeds.consumes(task);
    List<StockNeeds.Need> produces = StockNeeds.produces(task);
    if (consumes.isEmpty() && produces.isEmpty()) {
      return null;
    }
    String[] useCase = PrioUseCaseClock.useCase(taskNode);
    Object governance = execution.getContext() != null ? execution.getContext().get("governance") : null;
    // Without a use case or a governance address there is no store to read, so the task runs
    // without holding stock.
    if (useCase == null || governance == null) {
      LOG.warn("[STOCK] {} : no use case or no governance, its stocks are not kept", taskNode.getName());
      return null;
    }

    StockStore store = new CoreGovStockStore(
        CoreGovClient.createClient(governance.toString().replace("/gov", "/GovCore")), useCase[0], useCase[1]);

    StockAllocation.Choice allocated = null;
    // The allocation replaces the produces list with the chosen target; chosen[0] is that list and
    // chosen[1] is the Choice to give back if the task does not finish.
    if (!produces.isEmpty() && StockAllocation.isAllocation(task)) {
      Object[] chosen = StockAllocation.choose(execution, task, produces, store);
      @SuppressWarnings("unchecked")
      List<StockNeeds.Need> into = (List<StockNeeds.Need>) chosen[0];
      produces = into;
      allocated = (StockAllocation.Choice) chosen[1];
    }
    // With nothing to consume there is nothing to wait for, so the task returns at once.
    if (consumes.isEmpty()) {
      return new Taken(store, consumes, produces, allocated);
    }

    String waitingFor = null;
    try {
      while (true) {
        // Compteur de changements avant la lecture des stocks.
        long seen;
        // The counter is read before reading the stocks: a change notified during take raises it,
        // and the wait below is then skipped, so that change is never missed.
        synchronized (changes) {
          seen = changeCount;
        }
        String missing = take(store, consumes);
        if (missing == null) {
          LOG.info("[STOCK] {} : takes {}", taskNode.getName(), describe(consumes));
          if (waitingFor != null) {
            // This is saved only when the task had waited, to close the earlier waiting exchange.
            PreventiveTakeover.saveExchange(execution, taskNode, STOCK_AVAILABLE, taskNode);
          }
          return new Taken(store, consumes, produces, allocated);
        }
        // Un échange n'est sauvegardé que lorsque ce qui manque change.
        if (!missing.equals(waitingFor)) {
          waitingFor = missing;
          LOG.info("[STOCK] {} : waiting for stock, {}", taskNode.getName(), missing);
          PreventiveTakeover.saveExchange(execution, taskNode, WAITING_FOR_STOCK + ": " + missing, taskNode);
        }
        // The counter check and the wait share the monitor, so no notification can slip between
        // them; the timeout still rereads every 60 s if none comes, and a spurious wake only
        // causes an extra reread.
        synchronized (changes) {
          // Si un changement est arrivé depuis la lecture, on relit sans attendre.
          if (changeCount == seen) {
            changes.wait(SAFETY_REREAD_MS);
          }
        }
        // This is checked after each wake, so a stopped or crashed process ends the wait by
        // throwing.
        stopIfProcessStopped(execution, taskNode);
      }
    } catch (Exception e) {
      // Le passage échoue avant de tenir ses stocks : son choix de sortie est rendu.
      StockAllocation.giveBack(allocated);
      throw e;
    }
  }

  /** Fin de tâche : succès, les produces rentrent ; échec, les consumes sont rendus. */
  @Override
  public void release(Execution execution, Node taskNode, Object reservation, boolean done) {
    if (!(reservation instanceof Taken taken)) {
      return;
    }
    try {
      // On failure the allocation is given back and produces are never put; on success the
      // allocation is kept.
      if (!done) {
        StockAllocation.giveBack(taken.allocated());
      }
      if (done) {
        if (!taken.produced().isEmpty()) {
          put(taken.store(), taken.produced());
          LOG.info("[STOCK] {} : puts {}", taskNode.getName(), describe(taken.produced()));
        }
      } else if (!taken.consumed().isEmpty()) {
        put(taken.store(), taken.consumed());
        LOG.info("[STOCK] {} failed: gives back {}", taskNode.getName(), describe(taken.consumed()));
      }
    } catch (Exception e) {
      // Errors are only logged and the task end is not blocked; put writes stock by stock, so
      // stocks before the failing one may already be written.
      LOG.error("[STOCK] {} : stocks not updated at its end", taskNode.getName(), e);
    }
  }

  @Override
  public void levelChanged(String stockId, String collaborationName, String knowledgeSpaceName, double level,
      double delta) {
    // notifyAll wakes every waiting task, since any level change may satisfy any of them.
    synchronized (changes) {
      changeCount++;
      changes.notifyAll();
    }
  }

  /**
   * Sous les verrous des stocks, lit chaque stock demandé : si tous ont la
   * quantité demandée, enlève cette quantité de chacun ; sinon ne change rien.
   * Les stocks sans quantité sont ignorés.
   *
   * @return null si tout a été pris, sinon la description de ce qui manque.
   */
  static String take(StockStore store, List<StockNeeds.Need> needs) throws Exception {
    List<ReentrantLock> locks = lock(store, needs);
    try {
      Map<StockNeeds.Need, GJaxbNode> stocks = new LinkedHashMap<>();
      List<String> missing = new ArrayList<>();
      for (StockNeeds.Need need : needs) {
        GJaxbNode stock = store.read(need.stockId());
        double level = StockLevels.level(stock);
        // A stock with no quantity is not added to the map, so it is neither checked nor
        // decremented.
        if (Double.isNaN(level)) {
          LOG.warn("[STOCK] {} holds no quantity: not kept", need.stockName());
          continue;
        }
        // An equal level is enough, and it leaves the stock at 0.
        if (level < need.quantity()) {
          missing.add(need.stockName() + " (" + StockLevels.format(need.quantity()) + " needed, "
              + StockLevels.format(Math.max(0, level)) + " available)");
        }
        stocks.put(need, stock);
      }
      if (!missing.isEmpty()) {
        return String.join(", ", missing);
      }
      for (Map.Entry<StockNeeds.Need, GJaxbNode> e : stocks.entrySet()) {
        StockLevels.setLevel(e.getValue(), StockLevels.level(e.getValue()) - e.getKey().quantity());
        store.write(e.getValue());
      }
      return null;
    } finally {
      unlock(locks);
    }
  }

  /** Remet des items dans les stocks cibles. */
  static void put(StockStore store, List<StockNeeds.Need> needs) throws Exception {
    List<ReentrantLock> locks = lock(store, needs);
    try {
      for (StockNeeds.Need need : needs) {
        GJaxbNode stock = store.read(need.stockId());
        if (stock == null || !StockLevels.isStock(stock)) {
          LOG.warn("[STOCK] {} is not a stock: nothing put", need.stockName());
          continue;
        }
        // Un stock sans quantité part de zéro.
        double level = StockLevels.level(stock);
        // For example, a stock with no quantity that receives 4 ends at level 4.
        StockLevels.setLevel(stock, (Double.isNaN(level) ? 0 : level) + need.quantity());
        store.write(stock);
      }
    } finally {
      unlock(locks);
    }
  }

  /** Les locks à tenir, le même ordre tout le temps (pas de deadlock entre tâches). */
  private static List<ReentrantLock> lock(StockStore store, List<StockNeeds.Need> needs) {
    // Sorting by stockId makes every task take its locks in the same order, so two tasks holding
    // overlapping stocks cannot each wait on the other.
    List<StockNeeds.Need> sorted = new ArrayList<>(needs);
    sorted.sort(Comparator.comparing(StockNeeds.Need::stockId));
    List<ReentrantLock> locks = new ArrayList<>();
    for (StockNeeds.Need need : sorted) {
      ReentrantLock lock = StockLevels.lock(Neo4JId.cleanId(need.stockId()), store.collaborationName(),
          store.knowledgeSpaceName());
      // Two needs can yield the same lock; each lock is taken only once so that unlock releases it
      // exactly once.
      if (!locks.contains(lock)) {
        lock.lock();
        locks.add(lock);
      }
    }
    return locks;
  }

  private static void unlock(List<ReentrantLock> locks) {
    // Locks are released in the reverse order of taking.
    for (int i = locks.size() - 1; i >= 0; i--) {
      locks.get(i).unlock();
    }
  }

  private static boolean isOrchestration(Execution execution) {
    try {
      // Any failure reading the request counts as not an orchestration.
      return ProcessBehaviour.getRequest(execution) != null
          && GJaxbExecType.ORCHESTRATION.equals(ProcessBehaviour.getRequest(execution).getExecutionType());
    } catch (Exception e) {
      return false;
    }
  }

  private static void stopIfProcessStopped(Execution execution, Node taskNode) throws Exception {
    // The top parent is checked because stopping the process sets the status there.
    Execution.Status status = execution.getTopParent().getStatus();
    if (status == Execution.Status.STOPPED || status == Execution.Status.CRASHED) {
      throw new Exception(taskNode.getName() + " : process " + status + " while waiting for stock");
    }
  }

  private static String describe(List<StockNeeds.Need> needs) {
    List<String> parts = new ArrayList<>();
    for (StockNeeds.Need need : needs) {
      parts.add(StockLevels.format(need.quantity()) + " " + need.stockName());
    }
    return String.join(", ", parts);
  }

  /** La source : Core-Gov. */
  private record CoreGovStockStore(CoreGov core, String collaborationName, String knowledgeSpaceName)
      implements StockStore {

    @Override
    public GJaxbNode read(String stockId) throws Exception {
      GJaxbQuery query = new GJaxbQuery();
      query.setQuery("match (s:instance { modelNodeId: '"
          + literal(Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(stockId), collaborationName, knowledgeSpaceName))
          + "'}) return s");
      query.setSelectedKnowledgeSpace(space());
      GJaxbQueryResponse response = core.query(query);
      if (response.getSingle() != null && response.getSingle().getGenericModel() != null
          && !response.getSingle().getGenericModel().getNode().isEmpty()) {
        return response.getSingle().getGenericModel().getNode().get(0);
      }
      return null;
    }

    @Override
    public void write(GJaxbNode stock) throws Exception {
      GJaxbUpdateNode update = new GJaxbUpdateNode();
      update.setNode(stock);
      update.setSelectedKnowledgeSpace(space());
      update.setNotification(new GJaxbNotification());
      // Le changement est notifié aux abonnés.
      update.getNotification().setActivateNotification(true);
      core.updateNode(update);
    }

    private GJaxbSelectedKnowledgeSpace space() {
      GJaxbSelectedKnowledgeSpace space = new GJaxbSelectedKnowledgeSpace();
      space.setCollaborationName(collaborationName);
      space.setKnowledgeName(knowledgeSpaceName);
      return space;
    }

    /** Echappe une valeur pour une chaîne entre apostrophes de la requête. */
    private static String literal(String value) {
      // Backslashes are doubled first, so the backslashes added before apostrophes are not doubled
      // again; for example a'b becomes a\'b.
      return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
  }
}
