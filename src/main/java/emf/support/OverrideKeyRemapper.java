package emf.support;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Helper that moves the keys of the factory maps in {@link Resource.Factory.Registry#INSTANCE}
 * that are prefixed with <code>"override:"</code> to the same keys without the prefix.
 */
public interface OverrideKeyRemapper {

	String OVERRIDE_PREFIX = "override:"; //$NON-NLS-1$

	/**
	 * null means the key is left alone. For example, "override:xmi" becomes "xmi".
	 */
	Function<String,String> STRIP_PREFIX = key -> key.startsWith(OVERRIDE_PREFIX)
			? key.substring(OVERRIDE_PREFIX.length())
			: null;

	/**
	 * Remaps the <code>"override:"</code> prefixed keys of the global registry's
	 * factory maps into keys without the prefix.
	 */
	static void rekeyRegistries() {
		rekeyMap(Resource.Factory.Registry.INSTANCE.getProtocolToFactoryMap(), STRIP_PREFIX);
		rekeyMap(Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap(), STRIP_PREFIX);
		rekeyMap(Resource.Factory.Registry.INSTANCE.getContentTypeToFactoryMap(), STRIP_PREFIX);
	}

	public static <K, V> void rekeyMap(Map<K, V> map, Function<K, K> remap) {
		Iterator<Map.Entry<K, V>> iter = map.entrySet().iterator();
		// Moves are collected and applied after the loop, because putting into the map while
		// iterating would disturb the iterator.
		Map<K, V> mods = new LinkedHashMap<>();
		while (iter.hasNext()) {
			Map.Entry<K, V> entry = iter.next();
			K key = entry.getKey();
			// Null keys are skipped, so remap never receives null.
			if (key != null) {
				K newKey = remap.apply(key);
				if (newKey != null) {
					// Move
					mods.put(newKey, entry.getValue());

					// Remove the old entry
					iter.remove();
				}
			}
		}
		if (!mods.isEmpty()) {
			// putAll overwrites any existing unprefixed key, so the prefixed entry wins. If two
			// keys strip to the same key, the later one wins.
			map.putAll(mods);
		}
	}
}
