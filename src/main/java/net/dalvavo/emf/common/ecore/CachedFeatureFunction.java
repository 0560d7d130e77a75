/*
 * Caches the result of a per-object computation for one structural feature, so repeated get or
 * apply calls for the same EObject reuse the stored value until invalidate removes it. The
 * abstract base holds the feature used as the cache key and the function that computes missing
 * values. Each nested class supplies produce and invalidate with its own store: the object's UML2
 * CacheAdapter, the same adapter also keyed by the object's resource, or a WeakHashMap of soft
 * references that change notifications clear. Null results are stored as a private marker, so they
 * count as hits.
 */
package net.dalvavo.emf.common.ecore;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.uml2.common.util.CacheAdapter;

public abstract class CachedFeatureFunction<T extends EObject, V> implements Function {
    /**
     * Stands in for a computed null in every store, because each store answers a miss with null;
     * wrapCached and unwrapCached convert between the two.
     */
    private static final Object NULL_MARKER = new Object();

    /**
     * Key under which each object's result is stored in the adapter-based caches; the weak cache
     * keys only by object.
     */
    protected final EStructuralFeature feature;

    /**
     * Runs on a cache miss through applyFunction; it may be null only when produce is overridden
     * so that it never calls applyFunction.
     */
    protected final Function<T, V> function;

    protected CachedFeatureFunction(EStructuralFeature feature) {
        this(feature, null);
    }

    protected CachedFeatureFunction(EStructuralFeature feature, Function<T, V> function) {
        // With assertions enabled, a null function is accepted only for a subclass declared
        // outside this class, because the nested caches call applyFunction, which dereferences the
        // function.
        assert function != null || (getClass() != CachedFeatureFunction.class
                && getClass().getEnclosingClass() != CachedFeatureFunction.class)
                : "produce() must be overridden";
        this.feature = feature;
        this.function = function;
    }

    /**
     * Every read goes through produce, so the subclass's store decides whether the function runs.
     */
    public V get(T object) {
        return produce(object);
    }

    public abstract V produce(T object);

    public abstract void invalidate(EObject object);

    /**
     * Throws NullPointerException when the instance was built without a function.
     */
    protected V applyFunction(T object) {
        return function.apply(object);
    }

    protected V unwrapCached(Object cached) {
        return (cached != NULL_MARKER) ? castValue(cached) : null;
    }

    protected Object wrapCached(V value) {
        return (value != null) ? value : NULL_MARKER;
    }

    @SuppressWarnings("unchecked")
    protected V castValue(Object retval) {
        return (V) retval;
    }

    /**
     * Raw Function entry point; because T erases to EObject, a non-EObject argument fails here
     * with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object apply(Object object) {
        return get((T) object);
    }

    /**
     * Stores results in the CacheAdapter found for the object; when none is found, every call
     * recomputes and nothing is kept.
     */
    public static class CacheAdapterFunction<T extends EObject, V> extends CachedFeatureFunction {
        public CacheAdapterFunction(EStructuralFeature feature) {
            super(feature);
        }

        public CacheAdapterFunction(EStructuralFeature feature, Function function) {
            super(feature, function);
        }

        @Override
        public Object produce(EObject object) {
            CacheAdapter adapter = CacheAdapter.getCacheAdapter(object);

            if (adapter != null) {
                Object cached = adapter.get(object, feature);
                // A null here means nothing was stored or the entry was invalidated; a stored null
                // result comes back as NULL_MARKER.
                if (cached != null) {
                    return unwrapCached(cached);
                }
            }

            T castObject = (T) object;
            Object retval = castValue(applyFunction(castObject));

            if (adapter != null) {
                adapter.put(object, feature, wrapCached((V) retval));
            }

            return retval;
        }

        @Override
        public void invalidate(EObject object) {
            CacheAdapter adapter = CacheAdapter.getCacheAdapter(object);
            if (adapter != null) {
                // Overwrites the entry with null, which produce treats as a miss.
                adapter.put(object, feature, null);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object apply(Object object) {
            return super.get((T) object);
        }
    }

    /**
     * Works like CacheAdapterFunction, but entries are also keyed by object.eResource(), which is
     * null for a detached object.
     */
    public static class ResourceCacheFunction<T extends EObject, V> extends CachedFeatureFunction {
        public ResourceCacheFunction(EStructuralFeature feature) {
            super(feature);
        }

        public ResourceCacheFunction(EStructuralFeature feature, Function function) {
            super(feature, function);
        }

        @Override
        public Object produce(EObject object) {
            Resource resource = object.eResource();

            CacheAdapter adapter = CacheAdapter.getCacheAdapter(object);
            if (adapter != null) {
                Object cached = adapter.get(resource, object, feature);
                if (cached != null) {
                    return unwrapCached(cached);
                }
            }

            T castObject = (T) object;
            Object retval = castValue(applyFunction(castObject));

            if (adapter != null) {
                adapter.put(resource, object, feature, wrapCached((V) retval));
            }

            return retval;
        }

        @Override
        public void invalidate(EObject object) {
            // The resource must be looked up the same way as in produce, or the cleared entry
            // would not be the one that produce reads.
            Resource resource = object.eResource();
            CacheAdapter adapter = CacheAdapter.getCacheAdapter(object);
            if (adapter != null) {
                adapter.put(resource, object, feature, null);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object apply(Object object) {
            return super.get((T) object);
        }
    }

    /**
     * The map holds objects weakly and values through soft references, so entries for collected
     * objects drop out, and a value cleared under memory pressure is recomputed on the next
     * produce.
     */
    public static class WeakCacheFunction<T extends EObject, V> extends CachedFeatureFunction
            implements INotifyChangedListener {
        final Map<T, Reference<Object>> cache = new WeakHashMap<>();

        public WeakCacheFunction(EStructuralFeature feature) {
            super(feature);
        }

        public WeakCacheFunction(EStructuralFeature feature, Function function) {
            super(feature, function);
        }

        @Override
        public Object produce(EObject object) {
            // Lookup and store take the lock separately so the function runs unlocked; two threads
            // that miss together both compute, and putIfAbsent keeps whichever entry was stored
            // first.
            synchronized (cache) {
                Reference<Object> ref = cache.get(object);
                if (ref != null) {
                    Object cached = ref.get();
                    if (cached != null) {
                        return unwrapCached(cached);
                    }
                }
            }

            T castObject = (T) object;
            Object retval = castValue(applyFunction(castObject));

            synchronized (cache) {
                cache.putIfAbsent(castObject, createReference(wrapCached((V) retval)));
            }
            return retval;
        }

        @Override
        public void invalidate(EObject object) {
            synchronized (cache) {
                cache.remove(object);
            }
        }

        /**
         * Any notification whose notifier is an EObject drops that object's whole entry, whatever
         * feature changed.
         */
        @Override
        public void notifyChanged(Notification notification) {
            Object notifier = notification.getNotifier();
            if (notifier instanceof EObject) {
                invalidate((EObject) notifier);
            }
        }

        /**
         * Overridable to choose another reference type, for example a WeakReference, so values are
         * cleared sooner.
         */
        protected Reference<Object> createReference(Object value) {
            return new SoftReference<>(value);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object apply(Object object) {
            return super.get((T) object);
        }
    }
}
