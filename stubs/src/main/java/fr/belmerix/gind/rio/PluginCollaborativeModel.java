// Stand-in for the platform's collaborative model plug-in: the namespace of its concepts and the names of its model packages.
package fr.belmerix.gind.rio;

public final class PluginCollaborativeModel {

	/** The namespace of the collaborative concepts (Task, Process, Sequence_Flow...). */
	public static final String COLLABORATIVE_NAMESPACE = "http://fr.belmerix.gind/collaborative-model";

	/** The package of the objectives, risks and procedures model of a process. */
	public static final String OBJECTIVES_PACKAGE_NAME = "objectives";

	/** The package of the functions, partners and goods model of a process. */
	public static final String CONTEXT_PARTNERS_PACKAGE_NAME = "context_partners";

	private PluginCollaborativeModel() {
	}
}
