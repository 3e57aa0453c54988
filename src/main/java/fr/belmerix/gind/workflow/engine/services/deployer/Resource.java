package fr.belmerix.gind.workflow.engine.services.deployer;

import java.io.File;
import java.net.URL;
import java.util.Date;

import javax.xml.namespace.QName;

/**
 * A deployed process resource: its file, its WSDL and the service it is offered as.
 */
public class Resource {

	private final File wsdlFile;
	private final File mainDirectory;
	private final QName serviceQName;
	private final String endpointName;
	private final URL endpointURL;
	private final String collaborationName;
	private final String knowledgeSpaceName;

	public Resource(File processResource, File wsdlFile, File mainDirectory, QName serviceQName, String endpointName, URL endpointURL,
			String collaborationName, String knowledgeSpaceName, String deploymentId, Date deploymentDate) {
		this.wsdlFile = wsdlFile;
		this.mainDirectory = mainDirectory;
		this.serviceQName = serviceQName;
		this.endpointName = endpointName;
		this.endpointURL = endpointURL;
		this.collaborationName = collaborationName;
		this.knowledgeSpaceName = knowledgeSpaceName;
	}

	public File getWsdlFile() {
		return this.wsdlFile;
	}

	public File getMainDirectory() {
		return this.mainDirectory;
	}

	public QName getServiceQName() {
		return this.serviceQName;
	}

	public String getEndpointName() {
		return this.endpointName;
	}

	public URL getEndpointURL() {
		return this.endpointURL;
	}

	public String getCollaborationName() {
		return this.collaborationName;
	}

	public String getKnowledgeSpaceName() {
		return this.knowledgeSpaceName;
	}
}
