// Stand-in for the platform's LL condition language: conditions evaluated with JEXL.
package fr.belmerix.gind.ll.interpretor;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * A condition is a JEXL script whose value is a boolean. In it:
 * <ul>
 * <li>source and target are the property maps of the two nodes (source['cycle time']), numbers as numbers;</li>
 * <li>count('cypher') is the number of nodes the governance returns for that query in the context's collaboration
 * and knowledge space;</li>
 * <li>any other name is read through the context's task variable resolver (order__inputs.quantity).</li>
 * </ul>
 */
public class LLInterpretor {

	/** Conditions call no Java but the functions below. */
	private static final JexlEngine JEXL = new JexlBuilder().permissions(JexlPermissions.RESTRICTED.compose("fr.belmerix.gind.ll.interpretor.*"))
			.strict(true).silent(false).create();

	private final CoreGov core;

	public LLInterpretor(CoreGov core) {
		this.core = core;
	}

	public boolean evaluateConditionExpression(String condition, GJaxbNode source, GJaxbNode target, LLInterpretorContext context) throws Exception {
		Object result = JEXL.createScript(condition).execute(new ConditionContext(source, target, context));
		if (!(result instanceof Boolean b)) {
			throw new Exception("The condition '" + condition + "' is not a boolean: " + result);
		}
		return b;
	}

	/** The names of a condition; its functions are those of the default namespace. */
	private class ConditionContext implements JexlContext, JexlContext.NamespaceResolver {

		private final Map<String, Object> variables = new HashMap<>();

		private final LLInterpretorContext context;

		private ConditionContext(GJaxbNode source, GJaxbNode target, LLInterpretorContext context) {
			this.variables.put("source", properties(source));
			this.variables.put("target", properties(target));
			this.context = context;
		}

		@Override
		public Object get(String name) {
			if (this.variables.containsKey(name)) {
				return this.variables.get(name);
			}
			TaskVariableResolver resolver = this.context.getTaskVariableResolver();
			return resolver == null ? null : resolver.resolve(name);
		}

		@Override
		public boolean has(String name) {
			return this.get(name) != null;
		}

		@Override
		public void set(String name, Object value) {
			this.variables.put(name, value);
		}

		@Override
		public Object resolveNamespace(String name) {
			return name == null ? new ConditionFunctions(this) : null;
		}

		/**
		 * @return the number of nodes the query returns
		 */
		private int count(String cypher) throws Exception {
			if (LLInterpretor.this.core == null) {
				throw new Exception("No governance to count: " + cypher);
			}
			GJaxbGenericModel model = CoreGovClient.singleQuery(LLInterpretor.this.core, cypher, this.context.getCollaborationName(),
					this.context.getKnowledgeSpaceName());
			return model == null ? 0 : model.getNode().size();
		}
	}

	/** The functions of a condition, on the context of its evaluation. */
	public static class ConditionFunctions {

		private final ConditionContext context;

		private ConditionFunctions(ConditionContext context) {
			this.context = context;
		}

		public int count(String cypher) throws Exception {
			return this.context.count(cypher);
		}
	}

	private static Map<String, Object> properties(GJaxbNode node) {
		Map<String, Object> map = new HashMap<>();
		if (node != null) {
			for (GJaxbProperty p : node.getProperty()) {
				map.put(p.getName(), number(p.getValue()));
			}
		}
		return map;
	}

	/**
	 * @return the value as a number when it reads as one, else as it is
	 */
	public static Object number(String value) {
		try {
			return Double.valueOf(value.trim());
		} catch (NullPointerException | NumberFormatException e) {
			return value;
		}
	}
}
