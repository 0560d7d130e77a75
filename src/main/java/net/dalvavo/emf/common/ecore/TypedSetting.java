package net.dalvavo.emf.common.ecore;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A specialization of the {@link EStructuralFeature.Setting} interface that provides
 * its value with a static type.
 *
 * @see org.eclipse.emf.ecore.EStructuralFeature.Setting
 *
 */
public interface TypedSetting<T> extends EStructuralFeature.Setting {
	/**
	 * Resolves proxies by default.
	 */
	default T get() {
		return get(true);
	}

	@Override
	T get(boolean resolve);

	Class<T> getInstanceClass();
}
