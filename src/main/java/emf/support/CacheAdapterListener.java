/*
 * Keeps a UML2 CacheAdapter in step with the lifecycle of this listener's editing domain.
 * Attaching adapts the domain's resource set and registers it, detaching drops the adapter, and
 * each commit notification unregisters the set.
 */
package emf.support;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.uml2.common.util.CacheAdapter;

/**
 * A resource-set listener that installs a {@link CacheAdapter} on the {@link ResourceSet} of the
 * {@linkplain TransactionalEditingDomain} it is attached to, and removes it again when detached.
 */
public class CacheAdapterListener extends ResourceSetListenerImpl {

	public CacheAdapterListener() {
		super();
	}

	@Override
	public boolean isPostcommitOnly() {
		// Returning true means resourceSetChanged is called only after a transaction commits,
		// never as a pre-commit trigger.
		return true;
	}

	@Override
	public void setTarget(TransactionalEditingDomain domain) {
		super.setTarget(domain);

		ResourceSet resourceSet = domain.getResourceSet();
		CacheAdapter.getInstance().adapt(resourceSet);

		// The adapter is read back from the set after adapt, and the set is registered only when
		// that adapter is a ResourceSetCacheAdapter.
		CacheAdapter adapter = CacheAdapter.getCacheAdapter(resourceSet);
		if (adapter instanceof ResourceSetCacheAdapter) {
			((ResourceSetCacheAdapter) adapter).addResourceSet(resourceSet);
		}
	}

	@Override
	public void unsetTarget(TransactionalEditingDomain domain) {
		super.unsetTarget(domain);

		ResourceSet resourceSet = domain.getResourceSet();
		CacheAdapter adapter = CacheAdapter.getCacheAdapter(resourceSet);
		if (adapter != null) {
			resourceSet.eAdapters().remove(adapter);
		}
	}

	@Override
	public void resourceSetChanged(ResourceSetChangeEvent event) {
		TransactionalEditingDomain domain = event.getEditingDomain();
		if (domain != null) {
			ResourceSet resourceSet = domain.getResourceSet();
			CacheAdapter adapter = CacheAdapter.getCacheAdapter(resourceSet);
			// After each commit the set is removed from the ResourceSetCacheAdapter's
			// registrations, while the adapter itself stays on the set until unsetTarget.
			if (adapter instanceof ResourceSetCacheAdapter) {
				((ResourceSetCacheAdapter) adapter).removeResourceSet(resourceSet);
			}
		}
	}
}
