package fr.belmerix.gind.workflow.engine.variable;

import fr.belmerix.gind.schema10.XSDSchemaManager;

import gind.org.w3._2001.xmlschema.GJaxbElement;

import org.w3c.dom.Element;

/**
 * A variable of a scope: its name, its XML declaration, how its value is given to branches (SHARED: one value
 * for all; CLONED: a copy per branch, merged at the join) and its default value.
 */
public class VariableDefinition {

	public enum Mode {
		SHARED, CLONED
	}

	private final String name;
	private final Mode mode;
	private final VariableValueMerger merger;
	private final VariableValueCloner cloner;
	private Element defaultValue = null;

	public VariableDefinition(String name, GJaxbElement elementDefinition, XSDSchemaManager schemaManager) {
		this(name, elementDefinition, schemaManager, Mode.SHARED, null, null);
	}

	public VariableDefinition(String name, GJaxbElement elementDefinition, XSDSchemaManager schemaManager, Mode mode, VariableValueMerger merger,
			VariableValueCloner cloner) {
		this.name = name;
		this.mode = mode;
		this.merger = merger;
		this.cloner = cloner;
	}

	public String getName() {
		return this.name;
	}

	public Mode getMode() {
		return this.mode;
	}

	public VariableValueMerger getMerger() {
		return this.merger;
	}

	public VariableValueCloner getCloner() {
		return this.cloner;
	}

	public Object getDefaultValue() {
		return this.defaultValue;
	}

	public void setDefaultValue(Element defaultValue) {
		this.defaultValue = defaultValue;
	}
}
