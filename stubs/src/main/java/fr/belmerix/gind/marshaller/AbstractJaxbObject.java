// Stand-in for the platform's marshaller library: the base class of every generated GJaxb* model class.
package fr.belmerix.gind.marshaller;

import jakarta.xml.bind.Binder;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlTransient;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;

/**
 * Keeps, beside the XML content of a model object, where it comes from: the DOM node it was bound from and
 * the binder that did it, the object holding it, its JAXB element, the base URI of its document and data
 * that callers hang on it. None of this is marshalled.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractJaxbObject {

	private transient Node domNode = null;
	private transient Binder<Node> binder = null;
	private transient AbstractJaxbObject naturalParent = null;
	private transient JAXBElement<?> jaxbElement = null;
	private transient URI baseURI = null;
	private transient Map<String, Object> userData = new ConcurrentHashMap<>();

	/**
	 * Class callback of the JAXB runtime, called on each object once it is unmarshalled.
	 */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		if (this.naturalParent == null && parent instanceof AbstractJaxbObject p) {
			this.naturalParent = p;
		}
	}

	public Node getDOMNode() {
		if (this.domNode == null) {
			Binder<Node> b = this.getBinder();
			if (b != null) {
				this.domNode = b.getXMLNode(this);
			}
		}
		return this.domNode;
	}

	public Binder<Node> getBinder() {
		if (this.binder == null && this.naturalParent != null) {
			return this.naturalParent.getBinder();
		}
		return this.binder;
	}

	public void setBinder(Binder<Node> binder) {
		this.binder = binder;
	}

	public AbstractJaxbObject getNaturalParent() {
		return this.naturalParent;
	}

	/**
	 * @param naturalParent the object holding this one; an object is not its own parent
	 */
	public void setNaturalParent(AbstractJaxbObject naturalParent) {
		this.naturalParent = naturalParent == this ? null : naturalParent;
	}

	public JAXBElement<?> getJaxbElement() {
		return this.jaxbElement;
	}

	public void setJaxbElement(JAXBElement<?> jaxbElement) {
		this.jaxbElement = jaxbElement;
	}

	public URI getBaseURI() {
		if (this.baseURI != null) {
			return this.baseURI;
		}
		if (this.naturalParent != null) {
			return this.naturalParent.getBaseURI();
		}
		Node node = this.getDOMNode();
		if (node != null && node.getBaseURI() != null) {
			return URI.create(node.getBaseURI());
		}
		return null;
	}

	public void setBaseURI(URI baseURI) {
		this.baseURI = baseURI;
	}

	public Object getUserData(String key) {
		return this.userData.get(key);
	}

	public void setUserData(String key, Object value) {
		if (value == null) {
			this.userData.remove(key);
		} else {
			this.userData.put(key, value);
		}
	}

	public AbstractJaxbObject findTopParent() {
		AbstractJaxbObject top = this;
		while (top.getNaturalParent() != null) {
			top = top.getNaturalParent();
		}
		return top;
	}

	/**
	 * @return the target namespace of the nearest enclosing object that has one (a WSDL definitions, a
	 *         schema), or null
	 */
	public String findTargetNamespace() {
		for (AbstractJaxbObject o = this; o != null; o = o.getNaturalParent()) {
			try {
				Method m = o.getClass().getMethod("getTargetNamespace");
				Object ns = m.invoke(o);
				if (ns != null) {
					return ns.toString();
				}
			} catch (NoSuchMethodException e) {
				// no target namespace on this one: look above
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}
}
