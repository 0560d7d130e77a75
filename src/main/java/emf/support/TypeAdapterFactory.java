package emf.support;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An adapter factory that creates adapters for <em>types</em> and packaged metamodels.
 * Type-specific adapters take precedence over package-specific adapters.
 */
public class TypeAdapterFactory extends AdapterFactoryImpl {

	private static final Logger LOG = LoggerFactory.getLogger(TypeAdapterFactory.class);

	/**
	 * Maps the requested adapter type to a map from key (object, EClass or EPackage) to adapter.
	 * Both levels compare by identity, so equal but distinct keys stay apart.
	 */
	protected Map<Object, Map<Object, Object>> adapters = new IdentityHashMap<>();
	protected Set<Object> types;

	public TypeAdapterFactory() {
		super();
	}

	/**
	 * Registers {@code adapter} as the adapter of type {@code objectType} for {@code key}.
	 *
	 * @param key The key to adapt: an object, an EClass or an EPackage.
	 * @param objectType The type of adapter that is requested.
	 * @param adapter The adapter that results for the key and the requested type.
	 */
	public void addAdapter(Object key, Object objectType, Object adapter) {
		Objects.requireNonNull(adapter, "adapter");

		Map<Object, Object> subMap = adapters.get(objectType);
		if (subMap == null) {
			subMap = new IdentityHashMap<>();
			adapters.put(objectType, subMap);
		}

		subMap.put(key, adapter);

		// types is a lazy cache. When it is null it will be rebuilt on demand, so only an existing
		// cache is updated here.
		if (types != null) {
			types.add(objectType);

			// If it's a package-specific adapter, add the implicitly defined type
			EPackage pkg = packageOf(key);
			if (pkg != null) {
				types.add(pkg);
			}
		}
	}

	public void removeAdapter(Object key, Object objectType) {
		Map<Object, Object> subMap = adapters.get(objectType);

		if (subMap != null) {
			if (subMap.remove(key) != null) {
				if (subMap.isEmpty()) {
					// An empty inner map is dropped so that computeTypes no longer lists its type.
					adapters.remove(objectType, subMap);
				}

				// Removing an adapter may also remove an implied package, so the cache is rebuilt
				// rather than edited.
				invalidateTypes();
			}
		}
	}

	@Override
	public boolean isFactoryForType(Object type) {
		if (types == null) {
			types = computeTypes();
		}

		return types.contains(type);
	}

	@Override
	public Adapter adaptNew(Notifier target, Object type) {
		// Nothing registered yields the target itself. That, or any registered value that is not
		// an Adapter, makes this return null.
		Object result = resolve(target, type);
		if (result instanceof Adapter) {
			return (Adapter) result;
		}
		LOG.debug("Cannot adapt {} to {}", target, type);
		return null;
	}

	/**
	 * Switch-resolve {@code object} to an adapter (or other object type).
	 *
	 * @param object The argument to the switch.
	 * @param context The type of adapter that is requested.
	 * @return The registered adapter for the object, its EClass or its EPackage,
	 * 		  or {@code object} itself if there is none.
	 */
	protected Object resolve(Object object, Object context) {
		Map<Object, Object> subMap = adapters.get(context);
		if (subMap != null) {
			// Is there an adapter that matches the target object itself?
			Object result = subMap.get(object);
			if (result != null) {
				return result;
			}

			if (object instanceof EObject) {
				// Next consider its EClass
				EClass objectType = ((EObject) object).eClass();

				if (objectType != null) {
					result = subMap.get(objectType);
					if (result != null) {
						return result;
					}

					// Finally, consider its metamodel
					EPackage metamodel = objectType.getEPackage();

					if (metamodel != null) {
						result = subMap.get(metamodel);
						if (result != null) {
							return result;
						}
					}
				}
			}
		}

		return object;
	}

	protected void invalidateTypes() {
		types = null;
	}

	protected Set<Object> computeTypes() {
		Set<Object> result = Collections.newSetFromMap(new IdentityHashMap<>());

		for (Map.Entry<Object, Map<Object, Object>> next : adapters.entrySet()) {
			result.add(next.getKey());

			// Each key's package also counts as a type the factory handles.
			for (Object key : next.getValue().keySet()) {
				// If it's a package-specific adapter, add the implicitly defined type
				EPackage pkg = packageOf(key);
				if (pkg != null) {
					result.add(pkg);
				}
			}
		}

		return result;
	}

	private EPackage packageOf(Object key) {
		if (key instanceof EPackage) {
			// Just as good as determining the package of an EClass
			return (EPackage) key;
		}

		if (key instanceof EClass) {
			return ((EClass) key).getEPackage();
		}

		if (key instanceof EObject) {
			EClass eClass = ((EObject) key).eClass();

			if (eClass != null) {
				// Don't index the metamodel (Ecore) itself
				EPackage result = eClass.getEPackage();
				// For instances of Ecore's own classes no package is added.
				if (result != EcorePackage.eINSTANCE) {
					return result;
				}
			}
		}

		return null;
	}

}
