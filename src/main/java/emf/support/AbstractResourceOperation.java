package emf.support;

import java.util.HashMap;
import java.util.Map;

import net.dalvavo.emf.common.ecore.ReferenceCopier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil.Copier;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * Facilitates executing multiple resource operations on the same resource set.
 *
 */
public abstract class AbstractResourceOperation {

	protected Diagnostic diagnostic;
	protected Copier copier;
	protected ResourceSet resourceSet;

	protected Map<Object, Object> options;

	/**
	 * Executes this task on the given resource set.
	 *
	 * @param resourceSet
	 *            the resource set
	 */
	public void run(final ResourceSet resourceSet) {
		// No monitor is passed, so every execute implementation must accept a null monitor.
		execute(resourceSet, null);
	}

	/**
	 * Executes this task on the given resource set, with progress reporting.
	 *
	 * @param resourceSet
	 *            the resource set
	 * @param monitor
	 *            monitor that provides feedback on the progress of this task, may be null
	 */
	public abstract void execute(ResourceSet resourceSet, IProgressMonitor monitor);

	/**
	 * Disposes of this task's resource set, unloading all its resources.
	 */
	public void dispose() {
		// Only a set this operation created or was given is unloaded. After disposal,
		// getResourceSet lazily creates a fresh, empty set.
		if (resourceSet != null) {
			ResourceSets.unloadAll(resourceSet);
			resourceSet = null;
		}
	}

	/**
	 * The diagnostic is created on first access. Subclasses can change its type by overriding
	 * createDiagnostic.
	 */
	public Diagnostic getDiagnostic() {
		if (diagnostic == null) {
			diagnostic = createDiagnostic();
		}
		return diagnostic;
	}

	public void setDiagnostic(final Diagnostic diagnostic) {
		this.diagnostic = diagnostic;
	}

	public Copier getCopier() {
		if (copier == null) {
			copier = createCopier();
		}
		return copier;
	}

	public void setCopier(final Copier copier) {
		this.copier = copier;
	}

	public ResourceSet getResourceSet() {
		if (resourceSet == null) {
			resourceSet = createResourceSet();
		}
		return resourceSet;
	}

	public void setResourceSet(final ResourceSet resourceSet) {
		this.resourceSet = resourceSet;
	}

	public Map<Object, Object> getOptions() {
		if (options == null) {
			options = new HashMap<>();
		}
		return options;
	}

	public void setOptions(final Map<Object, Object> options) {
		this.options = options;
	}

	protected BasicDiagnostic createDiagnostic() {
		return new BasicDiagnostic();
	}

	/**
	 * By default a ReferenceCopier is used. Override this method or call setCopier to use another
	 * copier.
	 */
	protected Copier createCopier() {
		return new ReferenceCopier();
	}

	protected ResourceSet createResourceSet() {
		return new ResourceSetImpl();
	}

	/**
	 * This reads target.eResource(), so it must run after the copies are attached to resources.
	 * Copies that are not in an XMLResource keep no ID, and entries with a null copy are skipped.
	 */
	protected void copyIds(final Copier copier) {
		for (final Map.Entry<EObject, EObject> entry : copier.entrySet()) {
			final EObject source = entry.getKey();
			final EObject target = entry.getValue();
			final Resource oldResource = source.eResource();
			if (oldResource instanceof XMLResource && target != null) {
				final XMLResource xmlResource = (XMLResource) oldResource;
				final String id = xmlResource.getID(source);
				if (id != null) {
					final Resource newResource = target.eResource();
					if (newResource instanceof XMLResource) {
						((XMLResource) newResource).setID(target, id);
					}
				}
			}
		}
	}

}
