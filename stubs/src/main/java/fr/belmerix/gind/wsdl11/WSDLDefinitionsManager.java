// Stand-in for the platform's WSDL 1.1 library: finds the services, bindings, messages and schemas of WSDL definitions.
package fr.belmerix.gind.wsdl11;

import fr.belmerix.gind.marshaller.xml.LoadedDocuments;
import fr.belmerix.gind.schema10.XSDSchemaManager;

import gind.org.w3._2001.xmlschema.GJaxbSchema;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBinding;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBindingOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTImport;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTMessage;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTParam;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPort;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPortType;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

/**
 * Looks things up in the given definitions as they are at the time of the question, and in the definitions
 * they import, each loaded once. The schemas are those of the types of all of them.
 */
public class WSDLDefinitionsManager {

	private final GJaxbTDefinitions[] definitions;

	/** The imported definitions. */
	private final LoadedDocuments<GJaxbTDefinitions> loaded = new LoadedDocuments<>(GJaxbTDefinitions.class);

	private XSDSchemaManager xsdSchemaManager = null;

	public WSDLDefinitionsManager(GJaxbTDefinitions... definitions) {
		this.definitions = definitions;
	}

	/**
	 * @return a manager over the schemas inlined in the types, built at the first call
	 */
	public synchronized XSDSchemaManager getXSDSchemaManager() {
		if (this.xsdSchemaManager == null) {
			this.xsdSchemaManager = new XSDSchemaManager(this.getDefinitions().stream().filter(d -> d.getTypes() != null)
					.flatMap(d -> d.getTypes().getAny().stream()).filter(GJaxbSchema.class::isInstance).map(GJaxbSchema.class::cast)
					.toArray(GJaxbSchema[]::new));
		}
		return this.xsdSchemaManager;
	}

	public GJaxbTService getService(QName name) {
		return this.find(name, GJaxbTDefinitions::getService, GJaxbTService::getName);
	}

	public GJaxbTService[] getServices() {
		return this.all(GJaxbTDefinitions::getService).toArray(GJaxbTService[]::new);
	}

	public GJaxbTPortType[] getPortTypes() {
		return this.all(GJaxbTDefinitions::getPortType).toArray(GJaxbTPortType[]::new);
	}

	/**
	 * @return the bindings whose type is this port type
	 */
	public GJaxbTBinding[] getBindingsImplementingInterface(GJaxbTPortType portType) {
		QName name = new QName(portType.findTargetNamespace(), portType.getName());
		return this.all(GJaxbTDefinitions::getBinding).filter(b -> name.equals(b.getType())).toArray(GJaxbTBinding[]::new);
	}

	/**
	 * @return the ports of every service that use this binding
	 */
	public GJaxbTPort[] getPortsUsingBinding(GJaxbTBinding binding) {
		QName name = new QName(binding.findTargetNamespace(), binding.getName());
		return this.all(GJaxbTDefinitions::getService).flatMap(s -> s.getPort().stream()).filter(p -> name.equals(p.getBinding()))
				.toArray(GJaxbTPort[]::new);
	}

	/**
	 * @return the operation of that name of the binding, or null
	 */
	public GJaxbTBindingOperation getOperationOfBinding(String operationName, QName bindingName) {
		GJaxbTBinding binding = this.find(bindingName, GJaxbTDefinitions::getBinding, GJaxbTBinding::getName);
		if (binding == null) {
			return null;
		}
		return binding.getOperation().stream().filter(o -> operationName.equals(o.getName())).findFirst().orElse(null);
	}

	public GJaxbTParam getInputOfOperation(GJaxbTOperation operation) {
		return operation.getInput();
	}

	public GJaxbTParam getOutputOfOperation(GJaxbTOperation operation) {
		return operation.getOutput();
	}

	public GJaxbTMessage getMessage(QName name) {
		return this.find(name, GJaxbTDefinitions::getMessage, GJaxbTMessage::getName);
	}

	private <T> Stream<T> all(Function<GJaxbTDefinitions, List<T>> items) {
		return this.getDefinitions().stream().flatMap(d -> items.apply(d).stream());
	}

	/**
	 * @return the item named {targetNamespace of its definitions}name, or null
	 */
	private <T> T find(QName name, Function<GJaxbTDefinitions, List<T>> items, Function<T, String> nameOf) {
		for (GJaxbTDefinitions d : this.getDefinitions()) {
			for (T item : items.apply(d)) {
				if (name.equals(new QName(d.getTargetNamespace(), nameOf.apply(item)))) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * @return the given definitions, then the ones they import, recursively
	 */
	private List<GJaxbTDefinitions> getDefinitions() {
		List<GJaxbTDefinitions> all = new ArrayList<>();
		for (GJaxbTDefinitions d : this.definitions) {
			this.collect(d, all);
		}
		return all;
	}

	private void collect(GJaxbTDefinitions definitions, List<GJaxbTDefinitions> all) {
		if (all.stream().anyMatch(d -> d == definitions)) {
			return;
		}
		all.add(definitions);
		for (GJaxbTImport i : definitions.getImport()) {
			this.collect(this.loaded.get(definitions.getBaseURI(), i.getLocation()), all);
		}
	}
}
