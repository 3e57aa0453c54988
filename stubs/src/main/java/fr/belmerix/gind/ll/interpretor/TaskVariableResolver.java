// Stand-in for the platform's LL condition language: how a condition reads the variables of a task or process.
package fr.belmerix.gind.ll.interpretor;

public interface TaskVariableResolver {

	/**
	 * @param name a variable, or a child of it: variable.child...
	 * @return its value (a number when it reads as one, else its text), or null when there is no such simple value
	 */
	Object resolve(String name);
}
