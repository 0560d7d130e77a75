/*
 * Creates clipboard resources, and resource sets that send the clipboard URI scheme to this
 * factory. createResource returns null for any other URI. ClipboardResource obtains its resources
 * through a shared instance.
 */
package emf.support;

import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.uml2.uml.internal.resource.UMLResourceFactoryImpl;

/**
 * Resource factory specialization that constructs the detached clipboard resource.
 *
 * @see XmiClipboardTransferable
 */
public class XmiResourceFactory
		extends UMLResourceFactoryImpl {

	public XmiResourceFactory() {
		super();
	}

	@Override
	public Resource createResource(URI uri) {
		// Only the clipboard URI is supported
		return ClipboardResource.CLIPBOARD_URI.equals(uri)
				? super.createResource(uri)
				: null;
	}

	public Resource createResourceGen(URI uri) {
		ClipboardResource result = new ClipboardResource();
		// UTF-8 fixes the byte encoding of saved clipboard data.
		result.setEncoding("UTF-8"); //$NON-NLS-1$

		applyDefaultOptions(result.getDefaultSaveOptions());
		// Load and save share one option set: dangling hrefs are discarded, unknown features are
		// tolerated and recorded, and xmi:type information is written.
		applyDefaultOptions(result.getDefaultLoadOptions());

		return result;
	}

	public ResourceSet createResourceSet() {
		ResourceSet result = new ResourceSetImpl();
		registerFactory(result);
		return result;
	}

	public void registerFactory(ResourceSet resourceSet) {
		// Keyed by the scheme of the clipboard URI; put replaces any factory already registered
		// for that scheme in the set.
		resourceSet.getResourceFactoryRegistry().getProtocolToFactoryMap()
				.put(ClipboardResource.CLIPBOARD_URI.scheme(), this);
	}

	void applyDefaultOptions(Map<Object, Object> options) {
		options.put(XMIResource.OPTION_PROCESS_DANGLING_HREF, XMIResource.OPTION_PROCESS_DANGLING_HREF_DISCARD);

		options.put(XMLResource.OPTION_LAX_FEATURE_PROCESSING, Boolean.TRUE);
		options.put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE);

		options.put(XMIResource.OPTION_USE_XMI_TYPE, Boolean.TRUE);
		options.put(XMLResource.OPTION_SAVE_TYPE_INFORMATION, Boolean.TRUE);

		options.put(XMLResource.OPTION_SCHEMA_LOCATION_IMPLEMENTATION, Boolean.TRUE);
	}

}
