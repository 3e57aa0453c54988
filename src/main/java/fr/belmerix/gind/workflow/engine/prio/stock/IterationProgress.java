package fr.belmerix.gind.workflow.engine.prio.stock;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.boundary.ScopeIterationListener;
import fr.belmerix.gind.workflow.engine.prio.boundary.PreventiveTakeover;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observateur des itérations d'une boucle : le moteur appelle iterationStarted puis
 * iterationEnded sur cet observateur, en lui passant le nœud de la boucle.
 * <ol>
 *   <li>les logs indiquent la progression de la boucle pour chaque nœud ;</li>
 *   <li>à chaque itération, et une fois la boucle terminée, un échange de préemption
 *   préventive est sauvegardé pour le nœud.</li>
 * </ol>
 */
public final class IterationProgress implements ScopeIterationListener {

  private static final Logger LOG = LoggerFactory.getLogger(IterationProgress.class.getName());

  /** Etat d'un échange de préemption préventive "en itération". */
  public static final String ITERATION = "Iteration";
  /** Etat d'un échange de préemption préventive quand la boucle est terminée. */
  public static final String ITERATIONS_DONE = "Iterations done";

  @Override
  public void iterationStarted(Execution execution, Node scope, int iteration, int iterations) {
    if (!(scope.getModel() instanceof GJaxbNode)) {
      return;
    }
    LOG.info("[LOOP] {} : iteration {} / {}", scope.getName(), iteration, iterations);
    PreventiveTakeover.saveExchange(execution, scope, ITERATION + " " + iteration + " / " + iterations, scope);
  }

  @Override
  public void iterationEnded(Execution execution, Node scope, int iteration, int iterations) {
    if (!(scope.getModel() instanceof GJaxbNode)) {
      return;
    }
    if (iteration >= iterations) {
      LOG.info("[LOOP] {} : {} iterations done", scope.getName(), iterations);
      PreventiveTakeover.saveExchange(execution, scope, ITERATIONS_DONE + " " + iteration + " / " + iterations, scope);
    }
  }
}
