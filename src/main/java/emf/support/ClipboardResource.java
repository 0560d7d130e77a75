package emf.support;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.internal.resource.UMLResourceImpl;

/**
 * Specialization of the default UML resource implementation for use in
 * transferring content through the system clipboard such that object IDs, once
 * assigned, remain stable.
 */
public class ClipboardResource
		extends UMLResourceImpl {

	/**
	 * URI for the clipboard resource.
	 */
	public static final URI CLIPBOARD_URI = URI.createURI("clipboard:/");

	/**
	 * Singleton instance of the clipboard resource factory.
	 */
	private static XmiResourceFactory FACTORY = new XmiResourceFactory();

	/**
	 * The "_" prefix stays at index 0. After each ID is built, the builder is cut back to it.
	 */
	private final StringBuilder idBuilder = new StringBuilder("_");

	/**
	 * Counter used to ensure unique IDs in the resource.
	 */
	protected int idCounter;

	/**
	 * Initializes me on my URI.
	 */
	public ClipboardResource() {
		super(CLIPBOARD_URI);
	}

	/**
	 * Create a new clipboard resource in a new resource set.
	 *
	 * @return the newly created resource
	 */
	public static Resource createClipboardResource() {
		// Every call makes a new resource set, so clipboard resources never share one.
		return FACTORY.createResourceSet().createResource(CLIPBOARD_URI);
	}

	/**
	 * Create a new clipboard resource in the specified {@code resourceSet}.
	 *
	 * @param rset
	 *            the resourceSet in which to create the resource
	 * @return the newly created resource
	 */
	public static Resource createResourceIn(ResourceSet rset) {
		FACTORY.registerFactory(rset);
		return rset.createResource(CLIPBOARD_URI);
	}

	@Override
	public void setURI(URI uri) {
		// The URI is fixed, and any other value throws.
		if (!CLIPBOARD_URI.equals(uri)) {
			throw new IllegalStateException("Unmodifiable");
		}
		super.setURI(uri);
	}

	@Override
	protected boolean useUUIDs() {
		// IDs come only from the counter below, never from UUIDs or ID attributes.
		return false;
	}

	@Override
	protected boolean useIDAttributes() {
		return false;
	}

	@Override
	protected void attachedHelper(EObject o) {
		// An object that already has an ID keeps it, so IDs stay stable once assigned.
		if (getID(o) == null) {
			// Assign a unique ID from the counter
			idBuilder.append(++idCounter);
			setID(o, idBuilder.toString());
			// For example, with idCounter at 0 the IDs "_1" and then "_2" are produced, and the
			// builder returns to "_" after each.
			idBuilder.setLength(1);
		}

		super.attachedHelper(o);
	}

}
