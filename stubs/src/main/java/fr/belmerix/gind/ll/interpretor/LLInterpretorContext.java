// Stand-in for the platform's LL condition language: where a condition is evaluated.
package fr.belmerix.gind.ll.interpretor;

/**
 * The collaboration and knowledge space a condition is evaluated in, and how it reads variables.
 */
public class LLInterpretorContext {

	private final String collaborationName;

	private final String knowledgeSpaceName;

	private TaskVariableResolver taskVariableResolver = null;

	public LLInterpretorContext(String collaborationName, String knowledgeSpaceName) {
		this.collaborationName = collaborationName;
		this.knowledgeSpaceName = knowledgeSpaceName;
	}

	public String getCollaborationName() {
		return this.collaborationName;
	}

	public String getKnowledgeSpaceName() {
		return this.knowledgeSpaceName;
	}

	public TaskVariableResolver getTaskVariableResolver() {
		return this.taskVariableResolver;
	}

	public void setTaskVariableResolver(TaskVariableResolver taskVariableResolver) {
		this.taskVariableResolver = taskVariableResolver;
	}
}
